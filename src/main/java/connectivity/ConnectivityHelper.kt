package connectivity

import android.net.NetworkCapabilities

/**
 * [value] holds the app's ConnectivityManager, which the owner puts there.
 */
class ConnectivityHelper(@JvmField val kind: Int) {
    @JvmField
    var value: Any? = null

    companion object {
        /**
         * This order sets the order of names in the result; a network with wifi and VPN gives
         * ["wifi", "vpn"].
         */
        private val transports =
            listOf(
                NetworkCapabilities.TRANSPORT_WIFI to "wifi",
                NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
                NetworkCapabilities.TRANSPORT_VPN to "vpn",
                NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
                NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
            )

        /**
         * Names each transport the network has, or gives ["none"] when it has none of them.
         */
        @JvmStatic
        fun listCapabilities(capabilities: NetworkCapabilities?): List<String> {
            // Null capabilities count as having no transport, which gives ["none"].
            val names = transports.filter { capabilities?.hasTransport(it.first) == true }.map { it.second }
            return names.ifEmpty { listOf("none") }
        }
    }
}
