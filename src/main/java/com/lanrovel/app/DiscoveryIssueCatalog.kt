/*
 * Maps free-text discovery issue messages to DiscoveryIssueCode values and to recovery hints. The
 * two functions match keywords independently, so one text can land on different codes: "mdns and
 * ssdp failed" classifies as MDNS_START but gets the combined hint.
 */
package com.lanrovel.app

import java.util.Locale

internal object DiscoveryIssueCatalog {
    fun classify(issue: String?): DiscoveryIssueCode {
        // Null becomes empty and falls to UNKNOWN; lowercasing lets English keywords match in any
        // case.
        val normalized = issue.orEmpty().lowercase(Locale.ROOT)
        return when {
            normalized.startsWith("未连接到可用") -> DiscoveryIssueCode.NETWORK_UNAVAILABLE
            // Order matters: this must precede the plain mdns branch, and mdns is checked before
            // ssdp.
            normalized.contains("mdns") && (normalized.contains("resolution failed") || normalized.contains("解析失败")) -> DiscoveryIssueCode.MDNS_RESOLVE
            normalized.contains("mdns") -> DiscoveryIssueCode.MDNS_START
            normalized.contains("ssdp") -> DiscoveryIssueCode.SSDP_SOCKET
            normalized.contains("upnp description") || normalized.contains("设备描述") -> DiscoveryIssueCode.UPNP_DESCRIPTION
            else -> DiscoveryIssueCode.UNKNOWN
        }
    }

    fun recoveryForSummary(summary: String?): String {
        val text = summary.orEmpty()
        return when {
            text.contains("UPnP description", ignoreCase = true) -> DiscoveryIssueCode.UPNP_DESCRIPTION.recovery
            // Text naming both protocols skips both single-protocol branches and reaches the
            // combined hint; a UPnP description match outranks everything.
            text.contains("mDNS", ignoreCase = true) && !text.contains("SSDP", ignoreCase = true) -> if (
                text.contains("resolution", ignoreCase = true)
            ) DiscoveryIssueCode.MDNS_RESOLVE.recovery else DiscoveryIssueCode.MDNS_START.recovery
            text.contains("SSDP", ignoreCase = true) && !text.contains("mDNS", ignoreCase = true) -> DiscoveryIssueCode.SSDP_SOCKET.recovery
            text.contains("mDNS", ignoreCase = true) && text.contains("SSDP", ignoreCase = true) ->
                "mDNS 与 SSDP/UPnP 均有受限项；保持应用前台，检查本地网络组播后重试。"
            else -> DiscoveryIssueCode.UNKNOWN.recovery
        }
    }
}
