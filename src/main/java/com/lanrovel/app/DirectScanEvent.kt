/*
 * One timed scan occurrence, where count defaults to 1 for a single event.
 */
package com.lanrovel.app

data class DirectScanEvent(
    val kind: DirectScanEventKind,
    val elapsedMs: Long,
    val count: Int = 1,
)
