/*
 * Renders a DirectScanPeriodComparison in two forms: a four-line Chinese summary for people and a
 * hand-built JSON object. Both outputs are capped at 4,096 characters. Missing rates and point
 * changes show as unknown text or as JSON null, never as zero. Each slice goes through the private
 * json and format extensions.
 */
package com.lanrovel.app

internal object DirectScanPeriodComparisonRenderer {
    private const val MAX_CHARS = 4_096

    fun text(value: DirectScanPeriodComparison): String = buildString {
        append("相邻 ${value.windowDays} 天窗口（使用全部本机保留记录；仅在两个窗口都有完整样本时计算百分点变化）")
        appendLine()
        append("${value.previous.label}：记录 ${value.previous.recordCount}，完整 ${value.previous.completeTimelines}，未知 ${value.previous.unknownTimelines}，可分析 ${value.previous.eligibleScans}；mDNS ${value.previous.mdnsResponseRate.format()}，SSDP ${value.previous.ssdpResponseRate.format()}")
        appendLine()
        append("${value.current.label}：记录 ${value.current.recordCount}，完整 ${value.current.completeTimelines}，未知 ${value.current.unknownTimelines}，可分析 ${value.current.eligibleScans}；mDNS ${value.current.mdnsResponseRate.format()}，SSDP ${value.current.ssdpResponseRate.format()}")
        appendLine()
        // A change of 5 renders as +5, a change of -3 as -3, and null as the unknown marker, so an
        // empty window is never shown as no change.
        append("窗口变化：mDNS ${value.mdnsPercentagePointChange.delta()} 个百分点；SSDP ${value.ssdpPercentagePointChange.delta()} 个百分点。未知样本不会按零计入。")
    }.take(MAX_CHARS)

    fun json(value: DirectScanPeriodComparison): String = buildString {
        append("{\"windowDays\":${value.windowDays},\"previous\":${value.previous.json()},\"current\":${value.current.json()},")
        // The elvis fallback writes the JSON literal null for a missing change, which keeps it
        // distinct from a real 0.
        append("\"mdnsPercentagePointChange\":${value.mdnsPercentagePointChange ?: "null"},\"ssdpPercentagePointChange\":${value.ssdpPercentagePointChange ?: "null"}}")
    }.take(MAX_CHARS)

    private fun DirectScanPeriodSlice.json(): String =
        "{\"label\":\"$label\",\"recordCount\":$recordCount,\"completeTimelines\":$completeTimelines,\"unknownTimelines\":$unknownTimelines,\"eligibleScans\":$eligibleScans,\"mdnsResponseRate\":${mdnsResponseRate.json()},\"ssdpResponseRate\":${ssdpResponseRate.json()}}"

    private fun DirectScanObservedRate?.json(): String = this?.let {
        "{\"observed\":${it.observed},\"denominator\":${it.denominator},\"percent\":${it.percent ?: "null"}}"
    } ?: "null"

    /**
     * An observed rate of 3 out of 10 with percent 30 renders as 3/10（30%）. A null percent keeps
     * the counts but marks the percent unknown.
     */
    private fun DirectScanObservedRate?.format(): String =
        this?.let { "$observed/$denominator（${percent ?: "未知"}%）" } ?: "未知（没有完整样本）"

    private fun Int?.delta(): String = this?.let { if (it > 0) "+$it" else it.toString() } ?: "未知"
}
