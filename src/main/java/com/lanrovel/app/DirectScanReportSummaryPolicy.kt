/*
 * Turns a scan run's free-text summary into a structured report. The outcome comes from
 * DirectScanOutcomePolicy, and record counts from regex captures. Issue codes come from failure
 * phrases in the restricted-items text, each classified by DiscoveryIssueCatalog and then tallied;
 * a null run gives null.
 */
package com.lanrovel.app

internal object DirectScanReportSummaryPolicy {
    fun from(run: DirectScanRun?): DirectScanReportSummary? = run?.let { current ->
        val summary = current.summary
        // Diagnostics are read only after the partial-restriction prefix, from the items marker up
        // to the first full stop; otherwise no issue codes result.
        val diagnosticsText = if (summary.startsWith("扫描部分受限：")) {
            summary.substringAfter("受限项：", "")
                .substringBefore("。")
        } else {
            ""
        }
        val rawFailures = diagnosticsText
            .split('；')
            .filter(knownFailure::containsMatchIn)
        val codes = rawFailures.map(DiscoveryIssueCatalog::classify)
        DirectScanReportSummary(
            outcome = DirectScanOutcomePolicy.classify(summary),
            mdnsDeviceRecords = countFrom(summary, mdnsCount),
            ssdpUpnpDeviceRecords = countFrom(summary, ssdpCount),
            issueCodeCounts = codes.groupingBy { it }.eachCount()
        )
    }

    /**
     * A missing match or an Int-overflowing number gives null; other values are clamped to
     * 0..10000.
     */
    private fun countFrom(summary: String, regex: Regex): Int? =
        regex.find(summary)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.coerceIn(0, 10000)

    private val mdnsCount = Regex("mDNS 记录 (\\d+) 条")
    private val ssdpCount = Regex("SSDP/UPnP 记录 (\\d+) 条")
    private val knownFailure = Regex(
        "(?i)(unavailable|failed|invalid|unsupported|exceeded|error|无法|失败|超出)"
    )
}
