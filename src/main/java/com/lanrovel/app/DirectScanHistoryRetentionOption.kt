/*
 * Offers 7, 14 and 30 day retention choices with labels.
 */
package com.lanrovel.app

enum class DirectScanHistoryRetentionOption(val days: Int, val label: String) {
    DAYS_7(7, "7 天"),
    DAYS_14(14, "14 天"),
    DAYS_30(30, "30 天"),
    ;

    /**
     * The Long factor avoids Int overflow: 30 days is 2,592,000,000 ms.
     */
    val retentionMs: Long get() = days * 86_400_000L
}
