/*
 * Keeps a bounded, merged timeline of direct-scan events and turns it into short text. append
 * clamps each event, folds repeats of a counted kind into the previous entry and keeps only the
 * newest MAX_EVENTS. render and appendToSummary format that list, and each applies its own length
 * cap.
 */
package com.lanrovel.app

object DirectScanTimelinePolicy {
    const val MAX_EVENTS = 24

    private val countedKinds = setOf(
        DirectScanEventKind.MDNS_RESPONSE,
        DirectScanEventKind.SSDP_RESPONSE,
        DirectScanEventKind.UPNP_SUCCEEDED,
        DirectScanEventKind.UPNP_FAILED
    )

    fun append(
        events: List<DirectScanEvent>,
        event: DirectScanEvent
    ): List<DirectScanEvent> {
        // Negative times become 0 and counts below 1 become 1 before any merge.
        val candidate = event.copy(
            elapsedMs = event.elapsedMs.coerceAtLeast(0),
            count = event.count.coerceAtLeast(1)
        )
        val last = events.lastOrNull()
        // Consecutive counted events of the same kind are merged into one entry
        return if (
            last != null &&
            last.kind == candidate.kind &&
            candidate.kind in countedKinds
        ) {
            // Only elapsedMs and count change, and the count is capped: for example, 9998 + 5
            // gives 9999.
            val merged = last.copy(
                elapsedMs = candidate.elapsedMs,
                count = (last.count + candidate.count).coerceAtMost(9999)
            )
            events.dropLast(1) + merged
        } else events.plus(candidate).takeLast(MAX_EVENTS)
    }

    fun render(events: List<DirectScanEvent>): String =
        events.takeLast(MAX_EVENTS).joinToString("；") { event ->
            val seconds = (event.elapsedMs / 1000).coerceAtMost(999)
            val suffix = if (event.kind in countedKinds) " ×${event.count}" else ""
            "${seconds}秒 ${event.kind.label}$suffix"
        }.take(360)

    fun appendToSummary(
        summary: String,
        events: List<DirectScanEvent>,
        maxChars: Int = 512
    ): String {
        val safeLimit = maxChars.coerceAtLeast(0)
        val body = summary.take(safeLimit)
        if (events.isEmpty()) return body
        val suffix = "；过程：${render(events)}"
        // The timeline is added whole or not at all, and the summary is not shortened further to
        // make room for it.
        return if (body.length + suffix.length <= safeLimit) body + suffix else body
    }
}
