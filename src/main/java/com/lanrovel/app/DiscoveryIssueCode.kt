/*
 * Enumerates discovery failure kinds, each pairing a source label with a user-facing recovery
 * message that DiscoveryIssueCatalog picks.
 */
package com.lanrovel.app

internal enum class DiscoveryIssueCode(val source: String, val recovery: String) {
    MDNS_START("mDNS", "mDNS 服务发现受限：保持应用前台；检查当前 Wi-Fi/以太网是否允许本地组播，然后重试。"),
    MDNS_RESOLVE("mDNS", "mDNS 已收到服务公告但未能解析设备地址；稍后刷新，设备仍不会被推断为离线。"),
    SSDP_SOCKET("SSDP/UPnP", "SSDP/UPnP 搜索受限：检查本地网络是否允许 SSDP 组播；保持前台后重试。"),
    UPNP_DESCRIPTION("UPnP", "UPnP 设备有响应但描述信息读取失败；保持只读状态并稍后刷新。"),
    NETWORK_UNAVAILABLE("网络", "连接到 Wi-Fi 或以太网后再开始本地扫描。"),
    UNKNOWN("发现", "稍后重试；未确认的信息不会被当作离线或可控制。"),
}
