package com.lanrovel.app

enum class DirectScanExportAction(val label: String) {
    COPY(""),
    SHARE(""),
}
