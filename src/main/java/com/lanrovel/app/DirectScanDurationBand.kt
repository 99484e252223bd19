package com.lanrovel.app

enum class DirectScanDurationBand(val label: String) {
    UNDER_5S(""),
    FROM_5_TO_10S(""),
    AT_LEAST_10S(""),
}
