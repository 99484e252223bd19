/*
 * Timeline ordering choices, each paired with a Chinese label string.
 */
package com.lanrovel.app

enum class DirectScanTimelineQualityOrder(val label: String) {
    CHRONOLOGICAL("按时间"),
    COMPLETE_FIRST("完整优先"),
    UNKNOWN_FIRST("未知优先")
}
