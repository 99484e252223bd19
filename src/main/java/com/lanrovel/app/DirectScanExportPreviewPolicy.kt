/*
 * Builds the export confirmation preview from a session report, the chosen action and the
 * already-built payload string, with no side effects.
 */
package com.lanrovel.app

/**
* 导出确认预览的纯策略。
*
* 计数钳位到 0..10，payload 字节数钳位到 0..32768；分区按 DirectScanReportSection.entries 顺序列出。
*/
internal object DirectScanExportPreviewPolicy {

    /**
     * Sections come from filtering the enum entries, not the set, so an empty set gives an empty
     * list; bytes count UTF-8, so the string 纯文本 alone counts 9.
     */
    fun build(
        report: DirectScanSessionReport,
        action: DirectScanExportAction,
        payload: String,
        json: Boolean = false,
        sections: Set<DirectScanReportSection> = DirectScanReportSection.entries.toSet(),
    ): DirectScanExportPreview = DirectScanExportPreview(
        action = action,
        scopeLabel = report.scope.label,
        includedRecords = report.totalRuns.coerceIn(0, 10),
        unknownTimelines = report.unknownTimelines.coerceIn(0, 10),
        formatLabel = if (json) "JSON" else "纯文本",
        selectedSections = DirectScanReportSection.entries
            .filter { it in sections }.map { it.label },
        payloadBytes = payload.toByteArray(Charsets.UTF_8)
            .size.coerceIn(0, 32768),
    )
}
