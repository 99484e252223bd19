/*
 * Lists source filters for discovery results, each with a display label.
 */
package com.lanrovel.app

internal enum class DiscoverySourceFilter(val label: String) {
    ALL("全部来源"),
    MDNS("mDNS"),
    SSDP("SSDP/UPnP"),
    OTHER("其他来源"),
    UNKNOWN("来源未知"),
}
