/*
 * Builds a count-only integrity snapshot of local scan history and renders it as a fixed
 * multi-line text report. snapshot clamps raw inputs into the ranges the report prints, and render
 * turns that snapshot into text with a timestamp label and a cleanup-state label.
 */
package com.lanrovel.app

import java.time.Instant

object DirectScanHistoryIntegrityReport {
    /**
     * Clamps every input, so 12 runs become 10 and a negative timestamp becomes 0, which render
     * shows as an unknown time.
     */
    fun snapshot(
        runCount: Int,
        removedCount: Int,
        cleanupPending: Boolean,
        generatedAtMs: Long,
    ) = DirectScanHistoryIntegritySnapshot(
        retainedRunCount = runCount.coerceIn(0, 10),
        removedEntryCount = removedCount.coerceIn(0, 32 * 1024),
        cleanupPending = cleanupPending,
        generatedAtMs = generatedAtMs.coerceAtLeast(0),
    )

    fun render(value: DirectScanHistoryIntegritySnapshot): String {
        val generatedAt = if (value.generatedAtMs > 0) {
            runCatching { Instant.ofEpochMilli(value.generatedAtMs).toString() }.getOrDefault("时间未知")
        } else {
            "时间未知"
        }
        // A pending retry outranks the removed count, so 3 removed entries with cleanup pending
        // still read as waiting for retry.
        val cleanupState = when {
            value.cleanupPending -> "等待重试"
            value.removedEntryCount > 0 -> "已完成"
            else -> "无需清理"
        }
        return buildString {
            appendLine("Gather Home 本机扫描历史完整性报告")
            appendLine("生成时间（UTC）：$generatedAt")
            appendLine("保留的摘要：${value.retainedRunCount}/10")
            appendLine("本次移除的条目：${value.removedEntryCount}")
            appendLine("清理状态：$cleanupState")
            appendLine("保留期限：每条摘要最多 30 天")
            append("隐私：此报告仅含计数和状态，不含扫描摘要、设备名称、IP 地址或授权信息。")
        }
    }
}
