/*
 * Narrows and orders direct-scan run history for display. searchAndSort applies four filters in
 * turn: outcome, then protocol, then timeline completeness, then a free-text match. It then sorts
 * the result stably. Outcome groups come from classifying each run's summary, and protocol groups
 * come from DirectScanProtocolFilterPolicy. The object holds no state, and each ALL branch returns
 * the input list itself.
 */
package com.lanrovel.app

import java.time.Instant

internal object DirectScanHistoryFilterPolicy {
    fun apply(
        runs: List<DirectScanRun>,
        filter: DirectScanHistoryFilter,
    ): List<DirectScanRun> = when (filter) {
        DirectScanHistoryFilter.ALL -> runs
        DirectScanHistoryFilter.SUCCESS -> runs.filter {
            DirectScanOutcomePolicy.classify(it.summary) == DirectScanOutcome.COMPLETE
        }

        // Partial, failed and unclassifiable runs all count as needing attention.
        DirectScanHistoryFilter.NEEDS_ATTENTION -> runs.filter {
            DirectScanOutcomePolicy.classify(it.summary) in setOf(
                DirectScanOutcome.PARTIAL,
                DirectScanOutcome.FAILED,
                DirectScanOutcome.UNKNOWN,
            )
        }

        DirectScanHistoryFilter.STOPPED -> runs.filter {
            DirectScanOutcomePolicy.classify(it.summary) in setOf(
                DirectScanOutcome.CANCELLED,
                DirectScanOutcome.BACKGROUND_STOP,
            )
        }
    }

    fun applyProtocol(
        runs: List<DirectScanRun>,
        filter: DirectScanProtocolFilter,
    ): List<DirectScanRun> = when (filter) {
        // ALL skips classification and passes the list through unchanged.
        DirectScanProtocolFilter.ALL -> runs
        else -> runs.filter { DirectScanProtocolFilterPolicy.classify(it) == filter }
    }

    fun applyTimelineCompleteness(
        runs: List<DirectScanRun>,
        filter: DirectScanTimelineCompletenessFilter,
    ): List<DirectScanRun> = when (filter) {
        DirectScanTimelineCompletenessFilter.ALL -> runs
        DirectScanTimelineCompletenessFilter.COMPLETE -> runs.filter { it.eventTimelineComplete }
        DirectScanTimelineCompletenessFilter.UNKNOWN_OR_PARTIAL ->
            runs.filter { !it.eventTimelineComplete }
    }

    fun searchAndSort(
        runs: List<DirectScanRun>,
        filter: DirectScanHistoryFilter,
        query: String,
        newestFirst: Boolean,
        protocolFilter: DirectScanProtocolFilter = DirectScanProtocolFilter.ALL,
        timelineFilter: DirectScanTimelineCompletenessFilter = DirectScanTimelineCompletenessFilter.ALL,
        qualityOrder: DirectScanTimelineQualityOrder = DirectScanTimelineQualityOrder.CHRONOLOGICAL,
    ): List<DirectScanRun> {
        // The query is trimmed and lowercased once so matching ignores case, and a blank query
        // keeps every run.
        val needle = query.trim().lowercase()
        // withIndex records each run's position after filtering, and that position becomes the
        // final sort tiebreaker.
        val matching = applyTimelineCompleteness(
            applyProtocol(apply(runs, filter), protocolFilter),
            timelineFilter,
        ).withIndex().filter { (_, run) ->
            needle.isBlank() ||
                run.summary.lowercase().contains(needle) ||
                DirectScanTimelinePolicy.render(run.events).lowercase().contains(needle) ||
                DirectScanOutcomePolicy.classify(run.summary).let {
                    "${it.label} ${it.name}".lowercase()
                }.contains(needle) ||
                run.completedAtMs.toString().contains(needle) ||
                runCatching {
                    // runCatching guards ofEpochMilli, which throws for timestamps outside
                    // Instant's range, so such a run simply fails this check instead of aborting
                    // the search.
                    Instant.ofEpochMilli(run.completedAtMs).toString()
                        .lowercase()
                        .contains(needle)
                }.getOrDefault(false)
        }
        // Runs are ordered by quality rank, then completion time, then filtered position, so runs
        // with equal keys keep their original relative order.
        return matching.sortedWith(
            compareBy<IndexedValue<DirectScanRun>> {
                // CHRONOLOGICAL ranks every run 0, so time alone decides, while the other two
                // orders put complete or incomplete timelines first.
                when (qualityOrder) {
                    DirectScanTimelineQualityOrder.CHRONOLOGICAL -> 0
                    DirectScanTimelineQualityOrder.COMPLETE_FIRST ->
                        if (it.value.eventTimelineComplete) 0 else 1
                    DirectScanTimelineQualityOrder.UNKNOWN_FIRST ->
                        if (it.value.eventTimelineComplete) 1 else 0
                }
            }.thenBy {
                // Negating the timestamp reverses the order, so times 2000 and 1000 become -2000
                // and -1000 and the run at 2000 sorts first.
                if (newestFirst) -it.value.completedAtMs else it.value.completedAtMs
            }.thenBy { it.index },
        ).map { it.value }
    }
}
