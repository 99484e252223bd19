/*
 * Records scan events as offsets from the clock reading taken at construction. record and snapshot
 * synchronize on the instance and return copies, so callers never hold the live list.
 */
package com.lanrovel.app

class DirectScanTimeline(
    private val clock: () -> Long
) {
    private val startedAt = clock()
    private val events = mutableListOf<DirectScanEvent>()

    @Synchronized
    fun record(
        kind: DirectScanEventKind,
        count: Int = 1
    ): List<DirectScanEvent> {
        // A clock that reads earlier than the start is clamped to 0; start 1000 and now 990 gives
        // offset 0.
        val safeOffset = (clock() - startedAt).coerceAtLeast(0L)
        val updated = DirectScanTimelinePolicy.append(
            events,
            DirectScanEvent(kind, safeOffset, count)
        )
        // The list is replaced with the policy's result because append returns a new list rather
        // than changing events.
        events.clear()
        events += updated
        return events.toList()
    }

    @Synchronized
    fun snapshot(): List<DirectScanEvent> = events.toList()
}
