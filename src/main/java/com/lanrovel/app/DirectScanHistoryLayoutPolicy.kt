/*
 * Builds text describing a scrollable strip and a search-result count, and trims comparison
 * selections to what is visible.
 */
package com.lanrovel.app

object DirectScanHistoryLayoutPolicy {
    fun scrollableStripDescription(label: String): String = "$label，可左右滑动查看全部选项"

    /**
     * The count is clamped to 0..10, so 15 matches are announced as 10.
     */
    fun searchResultAnnouncement(count: Int): String =
        "搜索结果：${count.coerceIn(0, 10)} 条匹配的扫描摘要"

    fun retainVisibleComparisons(selected: Set<String>, visible: Set<String>): Set<String> =
        selected.intersect(visible)
}
