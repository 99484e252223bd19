/*
 * Quality verdicts, each with the label that the text renderer prints.
 */
package com.lanrovel.app

enum class DirectScanReportQualityState(val label: String) {
    NO_HISTORY("没有本机历史样本"),
    EMPTY_SCOPE("所选范围没有样本"),
    NO_COMPLETE_TIMELINES("没有完整事件时间线"),
    LOW_SAMPLE("样本较少，仅作描述性参考"),
    PARTIAL_COVERAGE("样本覆盖不完整"),
    READY("样本可用于描述性对比"),
}
