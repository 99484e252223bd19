package com.lanrovel.app

enum class DirectScanProtocolFilter(val label: String) {
    ALL(""),
    MDNS_ONLY(""),
    SSDP_ONLY(""),
    BOTH("两类均有记录"),
    NO_RECORDS("已知无设备记录"),
    UNKNOWN(""),
}
