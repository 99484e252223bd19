/*
 * Kinds of scan-timeline events, covering scan start, end and interruption, mDNS discovery, SSDP
 * search and UPnP description reads, each with a Chinese label.
 */
package com.lanrovel.app

enum class DirectScanEventKind(val label: String) {
    SCAN_STARTED("开始扫描"),
    MDNS_STARTED("mDNS 发现已启动"),
    MDNS_RESPONSE("mDNS 响应"),
    MDNS_RETRY("mDNS 重试"),
    MDNS_FAILED("mDNS 启动失败"),
    SSDP_SENT("SSDP 搜索已发送"),
    SSDP_RESPONSE("SSDP 响应"),
    SSDP_FAILED("SSDP 搜索失败"),
    UPNP_STARTED("读取 UPnP 描述"),
    UPNP_SUCCEEDED("UPnP 描述成功"),
    UPNP_FAILED("UPnP 描述失败"),
    SCAN_FINISHED("扫描结束"),
    SCAN_CANCELLED("扫描已取消"),
    SCAN_INTERRUPTED("扫描中断"),
}
