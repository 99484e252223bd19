/*
 * Three scan-duration ranges, each with a Chinese display label.
 */
package com.lanrovel.app

enum class DirectScanDurationBand(val label: String) {
    UNDER_5S("少于 5 秒"),
    FROM_5_TO_10S("5–10 秒"),
    AT_LEAST_10S("10 秒及以上"),
}
