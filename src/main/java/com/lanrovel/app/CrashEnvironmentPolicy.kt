package com.lanrovel.app

/**
 * The one-line environment shown in a crash report, e.g. "应用版本 1.0 · Android 15 (API 35)".
 * It is rendered at startup, so the crash handler does no package lookup.
 */
internal object CrashEnvironmentPolicy {
    fun render(appVersion: String?, androidVersion: String, androidApi: Int): String =
        "应用版本 ${appVersion ?: "未知"} · Android $androidVersion (API $androidApi)"
}
