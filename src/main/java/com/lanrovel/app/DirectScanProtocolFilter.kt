/*
 * Protocol buckets for filtering scan runs, each carrying a Chinese display label.
 */
package com.lanrovel.app

enum class DirectScanProtocolFilter(val label: String) {
    ALL("全部协议"),
    MDNS_ONLY("仅 mDNS 有记录"),
    SSDP_ONLY("仅 SSDP/UPnP 有记录"),
    BOTH("两类均有记录"),
    NO_RECORDS("已知无设备记录"),
    UNKNOWN("记录计数未知"),
}
