/*
 * Picks the retained scan runs that feed a report by sorting them newest first by completion time,
 * narrowing them by count or by an age window ending at nowMs, and then cutting them to at most
 * ten.
 */
package com.lanrovel.app

/** Fixed analysis scope. Every scope is capped at the ten-sample report maximum. */
enum class DirectScanReportScope(val label: String) {
    ALL_RETAINED("全部保留记录"),
    LAST_5("最近 5 条"),
    LAST_10("最近 10 条"),
    LAST_7_DAYS("最近 7 天"),
    LAST_14_DAYS("最近 14 天"),
    LAST_30_DAYS("最近 30 天");

    internal fun select(runs: List<DirectScanRun>, nowMs: Long): List<DirectScanRun> {
        val newestFirst = runs.sortedByDescending { it.completedAtMs }
        val scoped = when (this) {
            ALL_RETAINED -> newestFirst
            LAST_5 -> newestFirst.take(5)
            LAST_10 -> newestFirst.take(10)
            LAST_7_DAYS -> newestFirst.filter { it.isWithinDays(nowMs, 7) }
            LAST_14_DAYS -> newestFirst.filter { it.isWithinDays(nowMs, 14) }
            LAST_30_DAYS -> newestFirst.filter { it.isWithinDays(nowMs, 30) }
        }
        return scoped.take(10)
    }

    private fun DirectScanRun.isWithinDays(nowMs: Long, days: Int): Boolean {
        // For 7 days this is 604,800,000 ms.
        val duration = days.toLong() * 24L * 60L * 60L * 1000L
        // Avoids Long underflow: when nowMs is within duration of Long.MIN_VALUE, the window
        // starts at Long.MIN_VALUE instead of wrapping.
        val earliest = if (nowMs >= Long.MIN_VALUE + duration) nowMs - duration else Long.MIN_VALUE
        // Runs completed after nowMs fall outside every day window.
        return completedAtMs in earliest..nowMs
    }
}
