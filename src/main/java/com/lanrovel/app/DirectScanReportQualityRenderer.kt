/*
 * Formats a quality verdict in two ways: text prints the state's label with every count, and json
 * emits the enum name and the same counts through string templates. json writes
 * expiredRecordsKnown as false whatever the field holds.
 */
package com.lanrovel.app

object DirectScanReportQualityRenderer {
    fun text(value: DirectScanReportQuality): String =
        "样本状态：${value.state.label}；本机可用 ${value.availableRecords} 条，范围内 ${value.selectedRecords} 条，范围外 ${value.outsideScopeRecords} 条；完整时间线 ${value.completeTimelines} 条，未知 ${value.unknownTimelines} 条，可分析扫描 ${value.eligibleScans} 条。过期记录已从本机历史清理时无法追溯；此状态只描述当前保留数据。"

    fun json(value: DirectScanReportQuality): String =
        "{\"state\":\"${value.state.name}\",\"availableRecords\":${value.availableRecords},\"selectedRecords\":${value.selectedRecords},\"outsideScopeRecords\":${value.outsideScopeRecords},\"completeTimelines\":${value.completeTimelines},\"unknownTimelines\":${value.unknownTimelines},\"eligibleScans\":${value.eligibleScans},\"expiredRecordsKnown\":false}"
}
