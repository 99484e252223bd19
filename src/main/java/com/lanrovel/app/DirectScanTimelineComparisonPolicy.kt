/*
 * Compares per-kind event counts between two scan runs. compare takes every kind seen in either
 * run, in enum order, and pairs the two counts from countFor. A count is null whenever that run's
 * timeline is incomplete. completenessLabel gives the caption that explains how those nulls and
 * zeros should be read.
 */
package com.lanrovel.app

internal object DirectScanTimelineComparisonPolicy {
    fun compare(earlier: DirectScanRun, later: DirectScanRun): List<DirectScanTimelineDelta> {
        val observedKinds =
            (earlier.events.map { it.kind } + later.events.map { it.kind }).distinct().sortedBy {
                it.ordinal
            }
        return observedKinds.mapNotNull { kind ->
            val before = countFor(earlier, kind)
            val after = countFor(later, kind)
            // A kind is dropped only when both sides are unknown; one known side keeps it.
            if (before == null && after == null) null
            else DirectScanTimelineDelta(kind, DirectScanCountDelta(before, after))
        }
    }

    fun completenessLabel(earlier: DirectScanRun, later: DirectScanRun): String =
        if (earlier.eventTimelineComplete && later.eventTimelineComplete) "两条时间线均完整；没有记录的事件计为 0。"
        else "至少一条时间线不完整或来自旧版本；缺少的事件次数显示为未知。"

    // Returns null when the run's timeline is incomplete, so the count is unknown.
    private fun countFor(run: DirectScanRun, kind: DirectScanEventKind): Int? {
        // A complete timeline that lacks a kind yields 0, not null.
        if (!run.eventTimelineComplete) return null
        // Each event adds between 1 and 9999, and the total is capped too; counts 0, 5000 and 6000
        // sum to 1+5000+6000=11001, which becomes 9999.
        return run.events
            .filter { it.kind == kind }
            .sumOf { it.count.coerceIn(1, 9999) }
            .coerceAtMost(9999)
    }
}
