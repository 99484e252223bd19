/*
 * Builds a one-line Chinese scan report from the network transport and the latest scan run, using
 * placeholder text for missing data. Personal data in the free-text summary is masked.
 */
package com.lanrovel.app

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal object LanScanReportPrivacy {
    fun render(transport: LocalNetworkTransport, latest: DirectScanRun?): String {
        if (latest == null) return "网络类型：${transport.label}；最近扫描：暂无扫描记录。"
        // Formats the completion time in UTC. If formatting throws, the fixed time-unknown text is
        // used instead.
        val time = runCatching {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(latest.completedAtMs))
        }.getOrDefault("时间未知")
        val facts = DirectScanReportSummaryPolicy.from(latest)
        val mdns = facts?.mdnsDeviceRecords?.toString() ?: "未报告"
        val ssdp = facts?.ssdpUpnpDeviceRecords?.toString() ?: "未报告"
        // Joins each issue code's name with its count. An empty map gives the no-errors text, and
        // null facts give not-reported.
        val issues = facts?.issueCodeCounts?.entries
            ?.joinToString("、") { "${it.key.name} ${it.value}" }
            ?.ifBlank { "无可分类错误" }
            ?: "未报告"
        return "网络类型：${transport.label}；扫描结果：${facts?.outcome?.label ?: "未知"}；" +
            "设备发现记录计数：mDNS $mdns、SSDP/UPnP $ssdp；诊断码：$issues；" +
            "完成于 $time；摘要：${safeSummary(latest.summary)}"
    }

    fun safeSummary(value: String?): String {
        if (value.isNullOrBlank()) return "暂无扫描结果"
        // URLs are masked before the IP patterns can rewrite parts of them. MAC is masked before
        // the colon-hex IPv6 pattern, which would also match aa:bb:cc:dd:ee:ff. Control characters
        // are then dropped and the result is cut to 400 characters.
        return value
            .replace(Regex("(?i)https?://[^\\s;；，。]+"), "[URL 已隐去]")
            .replace(Regex("(?i)\\b(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\\b"), "[MAC 已隐去]")
            .replace(Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"), "[IP 已隐去]")
            .replace(Regex("(?i)\\b(?:[0-9a-f]{0,4}:){2,7}[0-9a-f]{0,4}\\b"), "[IP 已隐去]")
            .filterNot { it.isISOControl() }
            .take(400)
    }
}
