package com.lanrovel.app

/** Chooses which control receives focus after history runs are deleted or cleared. */
object DirectScanHistoryFocusPolicy {
    /**
     * Once zero runs remain, focus goes to the history toggle, the same target as after a clear.
     */
    fun afterDelete(remainingRunCount: Int): DirectScanHistoryFocusTarget = if (remainingRunCount > 0) {
        DirectScanHistoryFocusTarget.SEARCH
    } else {
        DirectScanHistoryFocusTarget.HISTORY_TOGGLE
    }

    fun afterClear(): DirectScanHistoryFocusTarget =
        DirectScanHistoryFocusTarget.HISTORY_TOGGLE
}
