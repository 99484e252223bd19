/*
 * Offers 7, 14 and 30 day comparison windows with display labels.
 */
package com.lanrovel.app

enum class DirectScanPeriodWindow(val days: Int, val label: String) {
    SEVEN_DAYS(7, "7 天"),
    FOURTEEN_DAYS(14, "14 天"),
    THIRTY_DAYS(30, "30 天"),
}
