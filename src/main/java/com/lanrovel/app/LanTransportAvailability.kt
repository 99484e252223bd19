/*
 * Records whether Wi-Fi and Ethernet are up. hasLan is true if either is, and label names the
 * connected set.
 */
package com.lanrovel.app

data class LanTransportAvailability(val wifi: Boolean = false, val ethernet: Boolean = false) {
    val hasLan: Boolean get() = wifi || ethernet
    val label: String
        get() = when {
            wifi && ethernet -> "Wi-Fi 和以太网"
            wifi -> "Wi-Fi"
            ethernet -> "以太网"
            else -> "未连接 Wi-Fi / 以太网"
        }
}
