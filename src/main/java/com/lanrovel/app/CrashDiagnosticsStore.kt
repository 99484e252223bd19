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
    // The report is written here first and then renamed, so a crash during the write never
    // leaves half a report under the real name.
    private val partial = File(file.parentFile, file.name + ".tmp")

    /**
     * Replaces the stored report with one for throwable. It runs inside the uncaught-exception
     * handler, which swallows anything thrown here.
     */
    @Synchronized
    fun record(throwable: Throwable, timestampMillis: Long, environment: String, threadName: String) {
        // A formatting failure yields "时间未知" rather than throwing, as in LanScanReportPrivacy.
        val time = runCatching {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(timestampMillis))
        }.getOrDefault("时间未知")
        // A throwable whose toString itself throws still leaves its class name behind.
        val trace = runCatching { throwable.stackTraceToString() }
            .getOrDefault(throwable.javaClass.name)
        val report = buildString {
            append("应用意外退出\n")
            append("时间：").append(time).append('\n')
            append("线程：").append(threadName.filterNot { it.isISOControl() }.take(120)).append('\n')
            append("环境：").append(environment.filterNot { it.isISOControl() }.take(200)).append('\n')
            append('\n')
            append(trace)
        }
        // A deep recursion gives a trace of thousands of frames; the first ones say where it
        // began, so the end is cut.
        val bounded = if (report.length <= MAX_REPORT_CHARS) {
            report
        } else {
            report.take(MAX_REPORT_CHARS - TRUNCATED_MARK.length) + TRUNCATED_MARK
        }
        file.parentFile?.mkdirs()
        partial.writeText(bounded, Charsets.UTF_8)
        if (!partial.renameTo(file)) {
            // Some file systems refuse to rename over an existing file.
            file.delete()
            if (!partial.renameTo(file)) file.writeText(bounded, Charsets.UTF_8)
        }
    }

    /**
     * The stored report, or null when there is none or it cannot be read. At most
     * MAX_REPORT_CHARS are read, so a file grown by anything else cannot fill memory.
     */
    @Synchronized
    fun pendingReport(): String? = runCatching {
        if (!file.isFile) return@runCatching null
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(MAX_REPORT_CHARS)
            var count = 0
            while (count < buffer.size) {
                val read = reader.read(buffer, count, buffer.size - count)
                if (read < 0) break
                count += read
            }
            String(buffer, 0, count)
        }.takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * Deletes the stored report. True when no report is left, including when there was none.
     */
    @Synchronized
    fun clear(): Boolean = runCatching {
        partial.delete()
        !file.exists() || file.delete()
    }.getOrDefault(false)

    private companion object {
        const val MAX_REPORT_CHARS = 16 * 1024
        const val TRUNCATED_MARK = "\n…（报告过长，其余部分已省略）"
    }
}
