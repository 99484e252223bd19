/*
 * Builds a summary report of direct network scans from recorded scan runs. It keeps the ten most
 * recently completed runs and narrows them by the report scope. Only runs with a complete event
 * timeline feed the duration bands, the mDNS and SSDP response rates and the UPnP totals. The
 * period comparison is built from the ten retained runs, whatever the scope.
 */
package com.lanrovel.app

internal object DirectScanSessionReportPolicy {
    /**
     * Upper bound on each summed UPnP count, so large or many event counts cannot push a total
     * past it.
     */
    private const val MAX_AGGREGATE_COUNT = 100_000
    private val TERMINAL_EVENTS = setOf(
        DirectScanEventKind.SCAN_FINISHED,
        DirectScanEventKind.SCAN_CANCELLED,
        DirectScanEventKind.SCAN_INTERRUPTED
    )

    fun build(
        runs: List<DirectScanRun>,
        scope: DirectScanReportScope = DirectScanReportScope.ALL_RETAINED,
        nowMs: Long = System.currentTimeMillis(),
        periodWindow: DirectScanPeriodWindow = DirectScanPeriodWindow.SEVEN_DAYS
    ): DirectScanSessionReport {
        // Newest ten by completion time; any older runs never reach the scope, the totals or the
        // period comparison.
        val retained = runs.sortedByDescending { it.completedAtMs }.take(DirectScanHistoryCodec.MAX_RUNS)
        val selected = scope.select(retained, nowMs)
        // Runs with incomplete timelines are left out of every later figure, but they are still
        // counted in unknownTimelines.
        val complete = selected.filter(DirectScanRun::eventTimelineComplete)
        // A run without a start event or a terminal event is dropped from timing and from both
        // response rates.
        val timed = complete.mapNotNull { run ->
            val started = run.events.firstOrNull { it.kind == DirectScanEventKind.SCAN_STARTED }
                ?: return@mapNotNull null
            val terminal = run.events.lastOrNull { it.kind in TERMINAL_EVENTS }
                ?: return@mapNotNull null
            // Duration runs from the first start to the last terminal event, clamped to 0–12,000
            // ms; start 1,000 and finish 14,500 gives 13,500, which is clamped to 12,000
            // (AT_LEAST_10S).
            run to (terminal.elapsedMs - started.elapsedMs)
                .coerceAtLeast(0L)
                .coerceAtMost(DirectScanProgressPolicy.SCAN_WINDOW_MS)
        }
        return DirectScanSessionReport(
            scope = scope,
            availableRecords = retained.size,
            totalRuns = selected.size,
            completeTimelines = complete.size,
            unknownTimelines = selected.count { !it.eventTimelineComplete },
            eligibleScans = timed.size,
            durationSampleCount = timed.size,
            durationBands = DirectScanDurationBand.entries.associateWith { band ->
                timed.count { classifyDuration(it.second) == band }
            },
            mdnsResponseRate = timed.takeIf { it.isNotEmpty() }?.let {
                // The denominator is the number of timed runs, and a response counts only if its
                // event has a positive count.
                DirectScanObservedRate(it.count { (run, _) -> run.hasEvent(DirectScanEventKind.MDNS_RESPONSE) }, it.size)
            },
            ssdpResponseRate = timed.takeIf { it.isNotEmpty() }?.let {
                DirectScanObservedRate(it.count { (run, _) -> run.hasEvent(DirectScanEventKind.SSDP_RESPONSE) }, it.size)
            },
            upnpDescriptionAttempts = complete.sumOf { run ->
                run.events.filter { it.kind == DirectScanEventKind.UPNP_STARTED }.sumOf { it.count.coerceAtLeast(0) }
            }.coerceIn(0, MAX_AGGREGATE_COUNT),
            upnpDescriptionSuccesses = complete.sumOf { run ->
                run.events.filter { it.kind == DirectScanEventKind.UPNP_SUCCEEDED }.sumOf { it.count.coerceAtLeast(0) }
            }.coerceIn(0, MAX_AGGREGATE_COUNT),
            upnpDescriptionFailures = complete.sumOf { run ->
                run.events.filter { it.kind == DirectScanEventKind.UPNP_FAILED }.sumOf { it.count.coerceAtLeast(0) }
            }.coerceIn(0, MAX_AGGREGATE_COUNT),
            upnpDescriptionSuccessRate = complete.sumOf { run ->
                run.events.filter { it.kind == DirectScanEventKind.UPNP_STARTED }.sumOf { it.count.coerceAtLeast(0) }
            }.coerceIn(0, MAX_AGGREGATE_COUNT).takeIf { it > 0 }?.let {
                // Successes are capped at attempts, so the rate never exceeds one; 3 attempts with
                // 5 successes gives 3/3.
                val succeeded = complete.sumOf { run ->
                    run.events.filter { event -> event.kind == DirectScanEventKind.UPNP_SUCCEEDED }
                        .sumOf { event -> event.count.coerceAtLeast(0) }
                }.coerceIn(0, MAX_AGGREGATE_COUNT)
                DirectScanObservedRate(succeeded.coerceAtMost(it), it)
            },
            adjacentPeriodComparison = DirectScanPeriodComparisonPolicy.build(retained, nowMs, periodWindow)
        )
    }

    /**
     * A run counts as having the event only if a matching event has a count above zero.
     */
    private fun DirectScanRun.hasEvent(kind: DirectScanEventKind): Boolean = events.any {
        it.kind == kind && it.count > 0
    }

    /**
     * Negative durations are treated as zero; 4,999 ms falls in UNDER_5S and 5,000 ms in
     * FROM_5_TO_10S.
     */
    fun classifyDuration(elapsedMs: Long): DirectScanDurationBand = when (elapsedMs.coerceAtLeast(0L)) {
        in 0L until 5_000L -> DirectScanDurationBand.UNDER_5S
        in 5_000L until 10_000L -> DirectScanDurationBand.FROM_5_TO_10S
        else -> DirectScanDurationBand.AT_LEAST_10S
    }

}
