/*
 * Names the stages of a direct scan, each with a status label.
 */
package com.lanrovel.app

enum class DirectScanPhase(val label: String) {
    SEARCHING("正在发现 mDNS/SSDP 服务"),
    READING_UPNP("正在读取已发现设备的 UPnP 描述"),
    WAITING_MDNS("正在等待 mDNS 响应"),
}
