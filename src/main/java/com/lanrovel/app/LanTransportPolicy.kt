/*
 * Collapses connectivity flags into one transport, checked in the order Wi-Fi, Ethernet, other.
 * For example, Wi-Fi and Ethernet both true gives WIFI.
 */
package com.lanrovel.app

object LanTransportPolicy {
    fun classify(wifi: Boolean, ethernet: Boolean, other: Boolean): LocalNetworkTransport =
        when {
            wifi -> LocalNetworkTransport.WIFI
            ethernet -> LocalNetworkTransport.ETHERNET
            other -> LocalNetworkTransport.OTHER
            else -> LocalNetworkTransport.DISCONNECTED
        }
}
