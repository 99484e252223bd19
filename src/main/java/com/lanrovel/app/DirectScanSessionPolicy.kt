/*
 * Throttles scan starts to one per 3000 ms; both checks treat a lastStartMs of 0 as never started.
 */
package com.lanrovel.app

internal object DirectScanSessionPolicy {
    const val MIN_RETRY_DELAY_MS = 3000L

    fun canStart(nowMs: Long, lastStartMs: Long, isRunning: Boolean): Boolean =
        !isRunning && nowMs >= 0 && lastStartMs >= 0 &&
            (lastStartMs == 0L || (nowMs >= lastStartMs && nowMs - lastStartMs >= MIN_RETRY_DELAY_MS))

    fun remainingDelayMs(nowMs: Long, lastStartMs: Long): Long {
        if (nowMs < 0 || lastStartMs < 0) return MIN_RETRY_DELAY_MS
        if (lastStartMs == 0L) return 0L
        // Negative times or a clock that moved backwards return the full delay.
        if (nowMs < lastStartMs) return MIN_RETRY_DELAY_MS
        // For example, now 5000 and last start 4000 leave 2000 ms.
        return (MIN_RETRY_DELAY_MS - (nowMs - lastStartMs)).coerceAtLeast(0L)
    }
}
