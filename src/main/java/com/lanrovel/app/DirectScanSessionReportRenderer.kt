/*
 * Builds a scan session report either as Chinese plain text or as a hand-assembled JSON object,
 * and caps both at MAX_REPORT_CHARS. Both paths always emit the record counts and a sample-quality
 * block from DirectScanReportQualityPolicy.evaluate. Duration and response, UPnP description and
 * period-comparison parts are added only when their section is in the requested set, which
 * defaults to every section. In JSON, counts pass through safe and rates through rate, which
 * writes null for a missing rate.
 */
package com.lanrovel.app

internal object DirectScanSessionReportRenderer {
    /**
     * take cuts output at this character count with no regard for line breaks or JSON nesting.
     */
    const val MAX_REPORT_CHARS = 8192
    /**
     * Upper bound used by safe when clamping exported counts.
     */
    private const val MAX_AGGREGATE_COUNT = 100000

    fun text(
        report: DirectScanSessionReport,
        sections: Set<DirectScanReportSection> = DirectScanReportSection.entries.toSet()
    ): String {
        val lines = mutableListOf<String>()
        lines += "Gather Home 本机扫描汇总"
        lines += "样本范围：${report.scope.label}；本机可用记录 ${report.availableRecords} 条，本次纳入 ${report.totalRuns} 条"
        lines += "完整事件时间线：${report.completeTimelines} 条；时间线未知或不完整：${report.unknownTimelines} 条"
        lines += DirectScanReportQualityRenderer.text(DirectScanReportQualityPolicy.evaluate(report))
        lines += "可分析的前台扫描：${report.eligibleScans} 条；不足 3 条时仅作描述性参考。"
        if (DirectScanReportSection.DURATION_AND_RESPONSES in sections) {
            // Every band is listed in enum order, and a band absent from the map prints 0, so the
            // line always has one entry per band.
            lines += "观察时长：${DirectScanDurationBand.entries.joinToString(separator = "、") { band ->
                "${band.label} ${report.durationBands[band] ?: 0}"
            }}"
            lines += "至少观察到一次 mDNS 响应的扫描比例：${format(report.mdnsResponseRate)}"
            lines += "至少观察到一次 SSDP 响应的扫描比例：${format(report.ssdpResponseRate)}"
        }
        if (DirectScanReportSection.UPNP_DESCRIPTION in sections) {
            lines += "UPnP 描述读取：尝试 ${report.upnpDescriptionAttempts}，成功 ${report.upnpDescriptionSuccesses}，失败 ${report.upnpDescriptionFailures}；成功率 ${format(report.upnpDescriptionSuccessRate)}"
        }
        if (DirectScanReportSection.PERIOD_COMPARISON in sections) {
            lines += DirectScanPeriodComparisonRenderer.text(report.adjacentPeriodComparison)
        }
        lines += "这些是本机完整扫描事件的观察统计；旧记录缺失的事件仍计为未知。未观察到响应不代表设备离线，也不代表设备不兼容。"
        // Lines are joined with newlines first, so the character cap counts the separators too.
        return lines.joinToString(separator = "\n").take(MAX_REPORT_CHARS)
    }

    fun json(
        report: DirectScanSessionReport,
        sections: Set<DirectScanReportSection> = DirectScanReportSection.entries.toSet()
    ): String {
        val fields = mutableListOf<String>()
        fields += "\"schemaVersion\":3"
        fields += "\"recordType\":\"local_scan_aggregate\""
        fields += "\"liveStatusClaim\":false"
        // JSON uses the enum name for scope while the text output uses its label.
        fields += "\"scope\":\"${report.scope.name}\""
        fields += "\"availableRecords\":${safe(report.availableRecords)}"
        fields += "\"includedRecords\":${safe(report.totalRuns)}"
        fields += "\"completeTimelines\":${safe(report.completeTimelines)}"
        fields += "\"unknownTimelines\":${safe(report.unknownTimelines)}"
        fields += "\"sampleQuality\":${DirectScanReportQualityRenderer.json(DirectScanReportQualityPolicy.evaluate(report))}"
        // Sections are listed in enum declaration order, not the set's iteration order, so the
        // array is stable however the set was built.
        fields += "\"sections\":[${DirectScanReportSection.entries.filter { it in sections }.joinToString(separator = ",") { "\"${it.name}\"" }}]"
        if (DirectScanReportSection.DURATION_AND_RESPONSES in sections) {
            fields += "\"eligibleScans\":${safe(report.eligibleScans)}"
            fields += "\"durationSampleCount\":${safe(report.durationSampleCount)}"
            fields +=
                "\"durationBands\":{${DirectScanDurationBand.entries.joinToString(separator = ",") { "\"${it.name}\":${safe(report.durationBands[it] ?: 0)}" }}}"
            fields += "\"mdnsResponseRate\":${rate(report.mdnsResponseRate)}"
            fields += "\"ssdpResponseRate\":${rate(report.ssdpResponseRate)}"
        }
        if (DirectScanReportSection.UPNP_DESCRIPTION in sections) {
            fields += "\"upnpDescriptionAttempts\":${safe(report.upnpDescriptionAttempts)}"
            fields += "\"upnpDescriptionSuccesses\":${safe(report.upnpDescriptionSuccesses)}"
            fields += "\"upnpDescriptionFailures\":${safe(report.upnpDescriptionFailures)}"
            fields += "\"upnpDescriptionSuccessRate\":${rate(report.upnpDescriptionSuccessRate)}"
        }
        if (DirectScanReportSection.PERIOD_COMPARISON in sections) {
            fields += "\"adjacentPeriodComparison\":${DirectScanPeriodComparisonRenderer.json(report.adjacentPeriodComparison)}"
        }
        fields += "\"onlineInference\":false"
        // Each field string is already a complete key/value pair, so joining with commas and
        // wrapping in braces forms the object.
        return fields.joinToString(separator = ",", prefix = "{", postfix = "}").take(MAX_REPORT_CHARS)
    }

    private fun rate(value: DirectScanObservedRate?): String {
        if (value == null) return "null"
        // A null percent is interpolated as the literal null, which still reads as JSON null.
        return "{\"observed\":${safe(value.observed)},\"denominator\":${safe(value.denominator)},\"percent\":${value.percent}}"
    }

    /**
     * For example, observed 3 of denominator 4 at 75 percent gives "3/4（75%）", and a null percent
     * shows 未知 instead of the number.
     */
    private fun format(value: DirectScanObservedRate?): String =
        if (value == null) "未知（没有完整样本）"
        else "${value.observed}/${value.denominator}（${value.percent ?: "未知"}%）"

    // Clamps exported counts to a sane non-negative range.
    private fun safe(value: Int): Int = value.coerceIn(0, MAX_AGGREGATE_COUNT)
}
