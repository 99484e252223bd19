/*
 * Lists the update check, download and install events, each with a stable key string and a Chinese
 * display label.
 */
package com.lanrovel.app

enum class UpdateEventKind(val key: String, val label: String) {
    CHECK_AVAILABLE("check_available", "发现新版本"),
    CHECK_CURRENT("check_current", "已是最新版本"),
    CHECK_FAILED("check_failed", "检查失败"),
    DOWNLOAD_STARTED("download_started", "开始下载"),
    DOWNLOAD_RESTORED("download_restored", "恢复已校验的下载"),
    DOWNLOAD_VERIFIED("download_verified", "APK 校验通过"),
    DOWNLOAD_CANCELLED("download_cancelled", "下载已取消"),
    DOWNLOAD_FAILED("download_failed", "下载或校验失败"),
    INSTALL_LAUNCHED("install_launched", "已打开 Android 安装器"),
    INSTALL_PERMISSION("install_permission", "需要允许安装应用");

    companion object {
        /**
         * Matches on the key, so "download_failed" gives DOWNLOAD_FAILED; a null or unknown key
         * gives null.
         */
        fun fromKey(value: String?): UpdateEventKind? = values().firstOrNull { it.key == value }
    }
}
