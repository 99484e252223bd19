/*
 * Pairs a scan event kind with the count change recorded for it.
 */
package com.lanrovel.app

data class DirectScanTimelineDelta(
    val kind: DirectScanEventKind,
    val counts: DirectScanCountDelta
)
