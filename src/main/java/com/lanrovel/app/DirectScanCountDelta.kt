/*
 * Holds two optional counts, and change is their difference or null if either count is missing;
 * for example, before 3 and after 5 gives 2.
 */
package com.lanrovel.app

data class DirectScanCountDelta(
    val before: Int?,
    val after: Int?,
) {
    val change: Int?
        get() {
            val previous = before
            val current = after
            return if (previous != null && current != null) current - previous else null
        }
}
