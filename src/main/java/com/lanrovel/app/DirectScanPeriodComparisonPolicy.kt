/*
 * Compares scan history across two back-to-back windows ending at nowMs. build sorts and caps the
 * runs, then splits them by completion time into a current window and the window before it. Each
 * window becomes a slice whose response rates count only runs with a complete timeline, a start
 * event and a terminal event. The mDNS and SSDP changes are the differences between the two
 * slices' percents.
 */
package com.lanrovel.app

internal object DirectScanPeriodComparisonPolicy {
    fun build(runs: List<DirectScanRun>, nowMs: Long, window: DirectScanPeriodWindow = DirectScanPeriodWindow.SEVEN_DAYS): DirectScanPeriodComparison {
        // Only the ten most recently completed runs are considered.
        val bounded = runs.sortedByDescending { it.completedAtMs }.take(DirectScanHistoryCodec.MAX_RUNS)
        val currentStart = safeSubtract(nowMs, window.days * DAY_MS)
        val previousStart = safeSubtract(nowMs, window.days * 2L * DAY_MS)
        // The current window includes both ends and the previous window excludes currentStart, so
        // a run exactly seven days old (default window) counts only as current; runs completed
        // after nowMs fall in neither window.
        val current = bounded.filter { it.completedAtMs in currentStart..nowMs }
        val previous = bounded.filter { it.completedAtMs in previousStart until currentStart }
        val previousSlice = slice("${window.days}–${window.days * 2} 天前", previous)
        val currentSlice = slice("最近 ${window.days} 天", current)
        return DirectScanPeriodComparison(
            windowDays = window.days,
            previous = previousSlice,
            current = currentSlice,
            mdnsPercentagePointChange = percentagePointChange(previousSlice.mdnsResponseRate, currentSlice.mdnsResponseRate),
            ssdpPercentagePointChange = percentagePointChange(previousSlice.ssdpResponseRate, currentSlice.ssdpResponseRate)
        )
    }

    // Clamps to Long.MIN_VALUE instead of underflowing.
    private fun safeSubtract(value: Long, delta: Long): Long = if (value >= Long.MIN_VALUE + delta) value - delta else Long.MIN_VALUE

    private fun slice(label: String, runs: List<DirectScanRun>): DirectScanPeriodSlice {
        val complete = runs.filter(DirectScanRun::eventTimelineComplete)
        // A run is eligible only if its timeline has both a SCAN_STARTED event and one of the
        // TERMINAL events.
        val eligible = complete.filter { run ->
            run.events.any { it.kind == DirectScanEventKind.SCAN_STARTED } &&
                run.events.any { it.kind in TERMINAL }
        }
        return DirectScanPeriodSlice(
            label = label,
            recordCount = runs.size,
            completeTimelines = complete.size,
            unknownTimelines = runs.size - complete.size,
            eligibleScans = eligible.size,
            mdnsResponseRate = sliceRate(eligible, DirectScanEventKind.MDNS_RESPONSE),
            ssdpResponseRate = sliceRate(eligible, DirectScanEventKind.SSDP_RESPONSE)
        )
    }

    /**
     * A run counts as observed when any of its events of that kind has a positive count; for
     * example, 2 of 3 eligible runs with an mDNS response gives 66 percent.
     */
    private fun sliceRate(eligible: List<DirectScanRun>, kind: DirectScanEventKind): DirectScanObservedRate? {
        if (eligible.isEmpty()) return null
        return DirectScanObservedRate(
            observed = eligible.count { run -> run.events.any { event -> event.kind == kind && event.count > 0 } },
            denominator = eligible.size
        )
    }

    /**
     * The change is null if either window has no rate; for example, 50 before and 75 after gives
     * +25.
     */
    private fun percentagePointChange(previous: DirectScanObservedRate?, current: DirectScanObservedRate?): Int? {
        val before = previous?.percent ?: return null
        val after = current?.percent ?: return null
        return (after - before).coerceIn(-100, 100)
    }

    private const val DAY_MS = 24L * 60L * 60L * 1000L
    private val TERMINAL = setOf(
        DirectScanEventKind.SCAN_FINISHED,
        DirectScanEventKind.SCAN_CANCELLED,
        DirectScanEventKind.SCAN_INTERRUPTED
    )
}
