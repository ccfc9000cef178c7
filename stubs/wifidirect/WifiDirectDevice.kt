// Stand-in for the phone's Wi-Fi Direct device, which the Robolectric host does not have. Robolectric's
// own WifiP2pManager shadow answers initialize, connect, requestConnectionInfo and the group calls;
// this one extends it with discoverPeers and requestPeers, over the devices that the host puts in
// range. Registered in src/test/resources/robolectric.properties.
package wifidirect

import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class WifiDirectDevice : ShadowWifiP2pManager() {
    companion object {
        /** The Wi-Fi Direct devices in range. */
        val peersInRange = mutableListOf<WifiP2pDevice>()

        @Resetter
        @JvmStatic
        fun resetDevice() {
            peersInRange.clear()
            ShadowWifiP2pManager.reset()
        }
    }

    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        listener?.onSuccess()
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel?, listener: WifiP2pManager.PeerListListener) {
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(peersInRange)))
    }
}
