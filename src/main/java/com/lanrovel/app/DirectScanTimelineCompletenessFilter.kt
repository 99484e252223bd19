/*
 * Lists the timeline completeness filter choices, each with a Chinese display label.
 */
package com.lanrovel.app

enum class DirectScanTimelineCompletenessFilter(val label: String) {
    ALL("全部时间线"),
    COMPLETE("完整事件"),
    UNKNOWN_OR_PARTIAL("未知或不完整")
}
