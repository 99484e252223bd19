package com.lanrovel.app

/**
 * The one-line environment shown in a crash report, e.g. "应用版本 1.0 · Android 15 (API 35)".
 * It is rendered at startup, so the crash handler does no package lookup.
 */
internal object CrashEnvironmentPolicy {
    fun render(appVersion: String?, androidVersion: String, androidApi: Int): String {
        // Control characters are dropped so the text stays on one line of the report.
        val app = appVersion?.filterNot { it.isISOControl() }?.trim()?.take(64)
            ?.takeIf { it.isNotEmpty() } ?: "未知"
        val android = androidVersion.filterNot { it.isISOControl() }.trim().take(32)
            .ifEmpty { "未知" }
        val api = if (androidApi > 0) androidApi.toString() else "未知"
        return "应用版本 $app · Android $android (API $api)"
    }
}
