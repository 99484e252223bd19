/*
 * Lists the transport kinds, each with the Chinese label used in reports.
 */
package com.lanrovel.app

enum class LocalNetworkTransport(val label: String) {
    WIFI("Wi-Fi"),
    ETHERNET("以太网"),
    DISCONNECTED("未连接 Wi-Fi / 以太网"),
    OTHER("其他网络"),
}
