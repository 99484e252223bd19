/*
 * Two ways to export a scan report, copy or share, each with a Chinese label.
 */
package com.lanrovel.app

enum class DirectScanExportAction(val label: String) {
    COPY("复制"),
    SHARE("分享"),
}
