package com.selsavel.wififile

/**
 * A device heard on the LAN; id is its IP address, so repeated announcements update one entry.
 */
data class TransferDevice(
    val id: String,
    val name: String,
    val isQrGenerated: Boolean,
    val ipAddress: String
)
