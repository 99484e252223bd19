/*
 * Names the controls that can receive focus after history deletions.
 */
package com.lanrovel.app

enum class DirectScanHistoryFocusTarget {
    SEARCH,
    HISTORY_TOGGLE,
}
