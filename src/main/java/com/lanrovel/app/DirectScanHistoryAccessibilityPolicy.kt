/*
 * Builds the spoken descriptions for the recent scan summary filters, match count and expand or
 * collapse toggles; each function is stateless and independent of the others.
 */
package com.lanrovel.app

/**
* 近期本机扫描摘要区的可访问性描述文本。
*
* - filterDescription(label, selected) 返 `"$label，已选中"` 或 `"$label，未选中"`；
* - matchCount/historyToggle/eventTimelineToggle 的计数先钳位到 0..10。
*/
object DirectScanHistoryAccessibilityPolicy {

    fun filterDescription(label: String, selected: Boolean): String {
        return "$label，${if (selected) "已选中" else "未选中"}"
    }

    fun matchCount(matched: Int, total: Int): String {
        val safeTotal = total.coerceIn(0, 10)
        // Matched is clamped to the already clamped total, so it never exceeds it: matched 15 with
        // total 12 gives 10 of 10, and a negative total gives 0 of 0.
        val safeMatched = matched.coerceIn(0, safeTotal)
        return "匹配 $safeMatched 条，共 $safeTotal 条本机扫描摘要"
    }

    fun historyToggle(expanded: Boolean, count: Int): String {
        val safe = count.coerceIn(0, 10)
        return if (expanded) "收起扫描历史，$safe 条摘要" else "查看扫描历史，共 $safe 条摘要"
    }

    fun eventTimelineToggle(expanded: Boolean, count: Int): String {
        val safe = count.coerceIn(0, 10)
        return if (expanded) "收起过程事件，$safe 条历史记录" else "展开过程事件，$safe 条历史记录"
    }
}
