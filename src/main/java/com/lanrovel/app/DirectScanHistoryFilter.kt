/*
 * Lists the scan history filter choices, each with its display label.
 */
package com.lanrovel.app

enum class DirectScanHistoryFilter(
    val label: String,
) {
    ALL("全部"),
    SUCCESS("已完成"),
    NEEDS_ATTENTION("需检查"),
    STOPPED("已停止"),
}
