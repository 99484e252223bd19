/*
 * Turns a run's completion time into a label for the retention time left, counted in whole days.
 */
package com.lanrovel.app

object DirectScanHistoryRetentionLabel {
    fun remaining(
        completedAtMs: Long,
        nowMs: Long,
        retentionMs: Long = DirectScanHistoryCodec.RETENTION_MS,
    ): String {
        if (completedAtMs <= 0L || nowMs <= 0L) return "保留时间未知"
        val expiresAt = runCatching {
            // Retention is clamped to between 1 ms and the codec maximum, and an overflowing sum
            // yields the unknown label.
            Math.addExact(completedAtMs, retentionMs.coerceIn(1L, DirectScanHistoryCodec.RETENTION_MS))
        }.getOrNull() ?: return "保留时间未知"
        val remainingMs = expiresAt - nowMs
        // Any positive remainder rounds up, e.g. 36 hours left gives 2 days.
        if (remainingMs <= 0L) return "即将清理"
        // Round up to whole days
        val days = (remainingMs + 86_400_000L - 1) / 86_400_000L
        return if (days >= 1) "剩余 $days 天" else "不足 1 天"
    }
}
