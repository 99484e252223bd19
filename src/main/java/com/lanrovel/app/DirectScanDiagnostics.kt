/*
 * Builds a one-paragraph Chinese scan summary from device counts, reported issues and optional
 * probe counters, and decides whether mDNS discovery is retried. Each issue first passes through
 * LanScanReportPrivacy.safeSummary, then it is normalized and duplicates are removed. The base
 * sentence, the probe evidence and the same-IP note are joined in that order.
 */
package com.lanrovel.app

object DirectScanDiagnostics {
    private const val MAX_MDNS_RETRIES = 1

    /**
     * With the limit at 1, only attempt 0 returns true, so a caller counting from 0 retries once.
     */
    fun shouldRetryMdns(attempt: Int): Boolean = attempt < MAX_MDNS_RETRIES

    fun exceptionName(error: Throwable): String =
        error.javaClass.simpleName.take(80).ifBlank { "Exception" }

    fun summary(
        deviceCount: Int,
        mdnsDeviceCount: Int,
        ssdpDeviceCount: Int,
        issues: Collection<String>,
        probes: DirectScanProbeSnapshot? = null,
        unknownSameIpGroups: Int = 0,
    ): String {
        // Runs of Chinese punctuation and whitespace become single spaces, and each issue is cut
        // to 120 characters. Blank issues and duplicates are then dropped.
        val safeIssues = issues
            .map {
                LanScanReportPrivacy.safeSummary(it)
                    .replace(Regex("[；。\\s]+"), " ")
                    .trim()
                    .take(120)
            }
            .filter { it.isNotEmpty() }
            .distinct()
        val base = if (safeIssues.isEmpty()) {
            if (deviceCount == 0) {
                "扫描完成：未收到设备响应；mDNS 记录 0 条，SSDP/UPnP 记录 0 条。"
            } else {
                "扫描完成：发现 ${deviceCount} 台设备；mDNS 记录 ${mdnsDeviceCount} 条，SSDP/UPnP 记录 ${ssdpDeviceCount} 条。"
            }
        } else {
            val found = if (deviceCount == 0) "" else "发现 ${deviceCount} 台设备；"
            val mainIssues = buildString {
                append(safeIssues.take(4).joinToString("；"))
                // Only four issues are listed, so six issues end with a note that 2 more are
                // hidden.
                val hidden = safeIssues.size - 4
                if (hidden > 0) append("；另有 $hidden 项未显示")
            }
            "扫描部分受限：${found}mDNS 记录 ${mdnsDeviceCount} 条，SSDP/UPnP 记录 ${ssdpDeviceCount} 条；受限项：$mainIssues。"
        }
        // A null probes snapshot adds no evidence sentence.
        val evidence = probes?.let {
            "探测：mDNS 服务响应 ${it.mdnsServiceResponses}，解析成功 ${it.mdnsResolved}，解析失败 ${it.mdnsResolveFailures}，发现启动失败 ${it.mdnsDiscoveryFailures}；" +
                "SSDP 响应 ${it.ssdpResponses}，可解析 ${it.ssdpParsed}，搜索失败 ${it.ssdpFailures}；" +
                "UPnP 描述读取成功 ${it.upnpDescriptionsSucceeded}，失败 ${it.upnpDescriptionsFailed}。"
        }.orEmpty()
        val groups = if (unknownSameIpGroups > 0) "另有 ${unknownSameIpGroups} 组同一 IP 的记录无法确认是否为同一设备，已分开保留。" else ""
        return base + evidence + groups
    }
}
