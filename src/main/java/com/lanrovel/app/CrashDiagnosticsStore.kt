package com.lanrovel.app

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Keeps the report of the last uncaught exception in one file, so the next start can offer it for
 * review. Only the latest crash is kept: a new one replaces the old. The report stays on the
 * device; nothing here sends it anywhere.
 */
internal class CrashDiagnosticsStore(private val file: File) {
    /** Replaces the stored report with one for throwable. */
    @Synchronized
    fun record(throwable: Throwable, timestampMillis: Long, environment: String, threadName: String) {
        val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
            .withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochMilli(timestampMillis))
        file.parentFile?.mkdirs()
        file.writeText(
            "应用意外退出\n时间：$time\n线程：$threadName\n环境：$environment\n\n${throwable.stackTraceToString()}",
            Charsets.UTF_8,
        )
    }

    /** The stored report, or null when there is none. */
    @Synchronized
    fun pendingReport(): String? = if (file.isFile) file.readText(Charsets.UTF_8) else null

    /** Deletes the stored report. True when no report is left, including when there was none. */
    @Synchronized
    fun clear(): Boolean = !file.exists() || file.delete()
}
