package com.lanrovel.app

enum class DirectScanEventKind(val label: String) {
    SCAN_STARTED(""),
    MDNS_STARTED(""),
    MDNS_RESPONSE(""),
    MDNS_RETRY(""),
    MDNS_FAILED(""),
    SSDP_SENT(""),
    SSDP_RESPONSE(""),
    SSDP_FAILED(""),
    UPNP_STARTED(""),
    UPNP_SUCCEEDED(""),
    UPNP_FAILED(""),
    SCAN_FINISHED(""),
    SCAN_CANCELLED(""),
    SCAN_INTERRUPTED(""),
}
