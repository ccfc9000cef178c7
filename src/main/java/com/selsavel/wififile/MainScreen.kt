/*
 * Lays out the app's top level: a bottom navigation bar with four tabs, and the screen shown is
 * picked from activity.selectedTab. All state lives on the MainActivity passed down. Tab clicks
 * write selectedTab and the inbox writes selectedConversation, and reading those values here is
 * what switches screens. The Messages tab shows the inbox until a conversation is chosen, then
 * ConversationScreen, whose back button clears the choice. The other three tabs show device lists,
 * profile facts and settings switches that call back into the activity.
 */
package com.selsavel.wififile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each tab maps to an icon glyph and a label. getValue below throws for a tab missing here, so
 * every BottomTab value needs an entry.
 */
private val tabLabels = mapOf(
    BottomTab.MESSAGES to ("✉" to "Tin nhắn"),
    BottomTab.CONTACTS to ("☎" to "Danh bạ"),
    BottomTab.PROFILE to ("☺" to "Hồ sơ"),
    BottomTab.SETTINGS to ("⚙" to "Cài đặt")
)

// Khung chính: thanh điều hướng dưới cùng với bốn tab
@Composable
fun MainScreen(activity: MainActivity) {
    Scaffold(bottomBar = {
        NavigationBar {
            // Tabs are drawn in BottomTab's declaration order, not in this map's order.
            BottomTab.values().forEach { tab ->
                val (icon, label) = tabLabels.getValue(tab)
                NavigationBarItem(
                    selected = activity.selectedTab.value == tab,
                    onClick = { activity.selectedTab.value = tab },
                    icon = { Text(icon) },
                    label = { Text(label) }
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (activity.selectedTab.value) {
                BottomTab.MESSAGES -> {
                    val conversationId = activity.selectedConversation.value
                    if (conversationId == null) {
                        // The inbox gets the full message list plus the mode and connection flags.
                        // Its callback receives the tapped conversation id and stores it, which
                        // swaps this branch to ConversationScreen on the next recomposition.
                        InboxUI(activity.messages, activity.appMode.value, activity.isConnected.value) {
                            activity.selectedConversation.value = it
                        }
                    } else ConversationScreen(activity, conversationId)
                }
                BottomTab.CONTACTS -> ContactsScreen(activity)
                BottomTab.PROFILE -> ProfileScreen(activity)
                BottomTab.SETTINGS -> SettingsScreen(activity)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

// Danh bạ: thiết bị Wi-Fi Direct (nhấn để kết nối) và thiết bị trong mạng LAN
@Composable
private fun ContactsScreen(activity: MainActivity) {
    // The column scrolls because the two device lists together can outgrow the screen.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Thiết bị Wi-Fi Direct")
        // The waiting text shows only while no Wi-Fi Direct peer is known. A null peer name or
        // address is shown as an empty line.
        if (activity.peers.isEmpty()) Text("Đang tìm thiết bị…")
        // Tapping a peer card calls activity.connect with that peer; the LAN cards below have no
        // click action.
        activity.peers.forEach { peer ->
            Card(Modifier.fillMaxWidth().clickable { activity.connect(peer) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(peer.deviceName ?: "", fontWeight = FontWeight.Bold)
                    Text(peer.deviceAddress ?: "")
                }
            }
        }
        SectionTitle("Thiết bị trong mạng LAN")
        if (activity.lanDevices.isEmpty()) Text("Chưa thấy thiết bị nào")
        activity.lanDevices.forEach { device ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(device.name, fontWeight = FontWeight.Bold)
                    Text(device.ipAddress)
                }
            }
        }
    }
}

// Hồ sơ: tên thiết bị, địa chỉ IP và phiên bản
@Composable
private fun ProfileScreen(activity: MainActivity) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Hồ sơ")
        Text("Tên thiết bị: ${activity.deviceName}")
        // When getLocalIpAddress returns null, the "Không có" fallback is shown instead.
        Text("Địa chỉ IP: ${WebShareServer.getLocalIpAddress(activity) ?: "Không có"}")
        Text("Phiên bản: ${BuildConfig.VERSION_NAME}")
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Cài đặt: bật/tắt Web Share, chọn file chia sẻ, chia sẻ màn hình
@Composable
private fun SettingsScreen(activity: MainActivity) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Cài đặt")
        // This switch is on only in AppMode.WEBSHARE. Like the screen-share switch, it only
        // reports toggles and flips once the activity changes the state it reads.
        SwitchRow("Web Share", activity.appMode.value == AppMode.WEBSHARE) { activity.setWebShare(it) }
        Button(onClick = { activity.pickFiles(MainActivity.REQUEST_SHARE_FILES) }) { Text("Chia sẻ file") }
        SwitchRow("Chia sẻ màn hình", activity.isScreenSharing.value) { activity.setScreenShare(it) }
    }
}
