package com.selsavel.wififile

// gửi file đã chọn qua menu
internal suspend fun sendSelectedFile(
    activity: MainActivity,
    action: SelectedMenuAction
) {
    // Throws NullPointerException when specificUri is null; callers must pass an action with a
    // URI.
    val uri = action.specificUri!!
    FileTransfer.sendFiles(activity, listOf(uri)) {}
}
