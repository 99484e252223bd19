/*
 * Serializes scan-run history into a newline-separated text backup and parses it back. encode
 * writes one row per run and puts a header in front whose SHA-256 covers the header fields and
 * every row. decodeDetailed checks the header, version and checksum before parsing rows, and drops
 * expired and repeated runs while counting them. previewMerge then combines the decoded runs with
 * the current list. readBoundedUtf8 supplies the raw text from a stream.
 */
package com.lanrovel.app

import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/**
 * Backup rows are space-free Base64URL UTF-8 strings. The SHA-256 header checksum detects accidental
 * corruption only; anyone able to write the file can recompute it, so it does not prove origin.
 * Legacy version 1 files carry no checksum and are checked by the Base64URL, UTF-8 and summary rules only.
 */
internal object DirectScanHistoryBackupCodec {
    private const val MAGIC = "GATHER_HOME_SCAN_HISTORY"
    private const val VERSION = "4"
    private const val LEGACY_VERSION = "1"
    /**
     * Versions 2 and 3 carry a header checksum; version 2 rows have no event field and version 3
     * rows add one.
     */
    private val CHECKSUMMED_LEGACY_VERSIONS = setOf("2", "3")
    const val MAX_BACKUP_BYTES = 96 * 1024
    const val MAX_BACKUP_CHARS = 32 * 1024

    /**
     * Returns null for the whole backup on any of these: a non-positive creation time, more than
     * MAX_RUNS runs, a run finished at a non-positive time or after createdAtMs, event encoding
     * that fails, or text longer than MAX_BACKUP_CHARS.
     */
    fun encode(runs: List<DirectScanRun>, createdAtMs: Long): String? {
        if (createdAtMs <= 0 || runs.size > DirectScanHistoryCodec.MAX_RUNS) return null
        val rows = runs.map { run ->
            if (run.completedAtMs <= 0 || run.completedAtMs > createdAtMs) return null
            // Control characters are removed before truncation, and decode rejects any summary
            // that contains them.
            val encodedSummary = LanScanReportPrivacy.safeSummary(run.summary)
                .filterNot { it.isISOControl() }
                .take(DirectScanHistoryCodec.MAX_SUMMARY_CHARS)
                .encodeToByteArray()
                .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
            val encodedEvents = DirectScanHistoryCodec.encodeEventsForBackup(run.events) ?: return null
            // The flag is 1 only if the run claims a complete timeline and its events fit in
            // MAX_PERSISTED_EVENTS; decode accepts only 0 or 1 here.
            listOf(
                run.completedAtMs.toString(),
                encodedSummary,
                if (run.eventTimelineComplete && run.events.size <= DirectScanHistoryCodec.MAX_PERSISTED_EVENTS) "1" else "0",
                encodedEvents
            ).joinToString("|")
        }
        // Checksum input is the header without the digest, then the rows; decodeDetailed rebuilds
        // this exact string, so field order and separators must match.
        val integrityContent = listOf(
            MAGIC,
            VERSION,
            createdAtMs.toString()
        ).joinToString("|") + "\n" + rows.joinToString("\n")
        val digest = integrityContent.encodeToByteArray().sha256Hex()
        val output = listOf(
            listOf(MAGIC, VERSION, createdAtMs.toString(), digest).joinToString("|")
        ).plus(rows).joinToString("\n")
        return output.takeIf { it.length <= MAX_BACKUP_CHARS }
    }

    fun decode(raw: String?, nowMs: Long, retentionMs: Long): DirectScanHistoryBackupImport? =
        decodeDetailed(raw, nowMs, retentionMs).value

    fun decodeDetailed(raw: String?, nowMs: Long, retentionMs: Long): DirectScanHistoryBackupDecodeResult {
        fun invalidDecodeResult(): DirectScanHistoryBackupDecodeResult =
            DirectScanHistoryBackupDecodeResult(issue = DirectScanHistoryBackupDecodeIssue.INVALID)

        if (raw.isNullOrBlank() || raw.length > MAX_BACKUP_CHARS || nowMs <= 0 ||
            raw.any { it == '\u0000' }
        ) return invalidDecodeResult()
        val lines = raw.split('\n')
        // One header line plus at most MAX_RUNS rows; a trailing newline adds a blank row, which
        // the row loop rejects.
        if (lines.size !in 1..DirectScanHistoryCodec.MAX_RUNS + 1) return invalidDecodeResult()
        val header = lines.first().split('|', limit = 4)
        if (header.size < 3 || header[0] != MAGIC) return invalidDecodeResult()
        val version = header[1]
        if (version !in (CHECKSUMMED_LEGACY_VERSIONS + VERSION + LEGACY_VERSION))  {
            return DirectScanHistoryBackupDecodeResult(issue = DirectScanHistoryBackupDecodeIssue.UNSUPPORTED_VERSION)
        }
        if (version == LEGACY_VERSION && header.size != 3 ||
            version in CHECKSUMMED_LEGACY_VERSIONS && header.size != 4 ||
            version == VERSION && header.size != 4) return invalidDecodeResult()
        // The backup time must fall in 1..nowMs, and each row's completion time is later bounded
        // by it.
        val backupTime = header[2].toLongOrNull()?.takeIf { it in 1..nowMs } ?: return invalidDecodeResult()
        if (version == VERSION || version in CHECKSUMMED_LEGACY_VERSIONS) {
            val expected = header[3]
            // The stored digest must be 64 lowercase hex characters, the form sha256Hex produces;
            // anything else is reported as a mismatch.
            if (!Regex("[a-f0-9]{64}").matches(expected)) {
                return DirectScanHistoryBackupDecodeResult(issue = DirectScanHistoryBackupDecodeIssue.CHECKSUM_MISMATCH)
            }
            val actualBytes = (listOf(MAGIC, version, backupTime.toString())
                .joinToString("|") + "\n" + lines.drop(1).joinToString("\n")).encodeToByteArray()
            val actual = actualBytes.sha256Hex()
            // MessageDigest.isEqual takes the same time wherever the strings first differ.
            val matches = MessageDigest.isEqual(
                expected.toByteArray(Charsets.US_ASCII),
                actual.toByteArray(Charsets.US_ASCII)
            )
            actualBytes.fill(0)
            if (!matches) return DirectScanHistoryBackupDecodeResult(
                issue = DirectScanHistoryBackupDecodeIssue.CHECKSUM_MISMATCH
            )
        }

        // Retention is capped at 30 days.
        val safeRetention = retentionMs.coerceIn(1, DirectScanHistoryCodec.RETENTION_MS)
        // Only runs still within retention are checked for duplicates, keyed by completion time
        // and summary; later copies are dropped and counted.
        val seen = linkedSetOf<Pair<Long, String>>()
        var expired = 0
        var duplicates = 0
        val decoded = lines.drop(1).map { line ->
            if (line.isBlank()) return invalidDecodeResult()
            // Version 4 rows hold time, summary, flag and events; version 3, the largest
            // checksummed legacy string, holds time, summary and events; versions 1 and 2 hold
            // only time and summary.
            val expectedParts = when (version) {
                VERSION -> 4
                CHECKSUMMED_LEGACY_VERSIONS.max() -> 3
                else -> 2
            }
            val parts = line.split('|', limit = 4).takeIf { it.size == expectedParts }
                ?: return invalidDecodeResult()
            val completedAt = parts[0].toLongOrNull()?.takeIf { it in 1..backupTime } ?: return invalidDecodeResult()
            // Strict Base64URL, then a UTF-8 decoder that reports malformed bytes, so any bad row
            // fails the whole import.
            val summaryBytes = runCatching { Base64.getUrlDecoder().decode(parts[1]) }
                .getOrNull() ?: return invalidDecodeResult()
            if (summaryBytes.size > 2048) {
                summaryBytes.fill(0)
                return invalidDecodeResult()
            }
            val summary = runCatching {
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(summaryBytes)).toString()
            }.getOrElse {
                summaryBytes.fill(0)
                return invalidDecodeResult()
            }.also { summaryBytes.fill(0) }
            if (summary.isBlank() || summary.length > DirectScanHistoryCodec.MAX_SUMMARY_CHARS || summary.any { it.isISOControl() }) return invalidDecodeResult()
            // Example: nowMs 100000, completedAt 40000 and retention 60000 give an age of 60000,
            // which is not below retention, so the run counts as expired. Expired and duplicate
            // rows return before their events are decoded.
            if (nowMs - completedAt >= safeRetention) {
                expired += 1
                return@map null
            }
            if (!seen.add(completedAt to summary)) {
                duplicates += 1
                return@map null
            }
            val eventIndex = if (version == VERSION) 3 else if (version == CHECKSUMMED_LEGACY_VERSIONS.max()) 2 else -1
            val events = if (eventIndex >= 0) {
                DirectScanHistoryCodec.decodeEventsForBackup(parts[eventIndex]) ?: return invalidDecodeResult()
            } else emptyList()
            // Only version 4 stores the flag; legacy runs import as incomplete.
            val timelineComplete = when {
                version == VERSION && parts[2] == "1" -> true
                version == VERSION && parts[2] == "0" -> false
                version == VERSION -> return invalidDecodeResult()
                else -> false
            }
            DirectScanRun(
                completedAtMs = completedAt,
                summary = summary,
                events = events,
                eventTimelineComplete = timelineComplete
            )
        }.filterNotNull()
        if (decoded.size > DirectScanHistoryCodec.MAX_RUNS) return invalidDecodeResult()
        return DirectScanHistoryBackupDecodeResult(
            DirectScanHistoryBackupImport(
                runs = decoded.sortedByDescending { it.completedAtMs },
                expiredCount = expired,
                duplicateCount = duplicates
            )
        )
    }

    fun merge(current: List<DirectScanRun>, incoming: List<DirectScanRun>): List<DirectScanRun> =
        previewMerge(current, incoming).mergedRuns

    /**
     * Identity is completion time, summary, events and flag, which is stricter than decode's key.
     * Current runs come first, so distinctBy and the stable sort keep the current copy.
     */
    fun previewMerge(
        current: List<DirectScanRun>,
        incoming: List<DirectScanRun>
    ): DirectScanHistoryBackupMergePreview {
        val currentIds = current.map { Triple(it.completedAtMs, it.summary, it.events) to it.eventTimelineComplete }.toSet()
        val unique = (current + incoming)
            .distinctBy { Triple(it.completedAtMs, it.summary, it.events) to it.eventTimelineComplete }
            .sortedByDescending { it.completedAtMs }
        // Example: 2 current and 3 incoming runs, one of them identical to a current run, give 4
        // unique runs; if all fit, the counts are 2 retained, 1 duplicate and 0 dropped.
        val merged = unique.take(DirectScanHistoryCodec.MAX_RUNS)
        val mergedIds = merged.map { Triple(it.completedAtMs, it.summary, it.events) to it.eventTimelineComplete }.toSet()
        val incomingIds = incoming.map { Triple(it.completedAtMs, it.summary, it.events) to it.eventTimelineComplete }.toSet()
        val added = mergedIds.count { it in incomingIds && it !in currentIds }
        // This counts incoming entries rather than distinct keys.
        val duplicates = incoming.count { (Triple(it.completedAtMs, it.summary, it.events) to it.eventTimelineComplete) in currentIds }
        return DirectScanHistoryBackupMergePreview(
            mergedRuns = merged,
            retainedIncomingCount = added,
            duplicateWithExistingCount = duplicates,
            capacityDroppedCount = (unique.size - merged.size).coerceAtLeast(0)
        )
    }

    /**
     * When the buffer fills exactly, one more byte is probed, and any extra data returns null.
     * Malformed UTF-8 also gives null; read exceptions propagate after the buffer is zeroed.
     */
    fun readBoundedUtf8(input: InputStream): String? {
        val buffer = ByteArray(MAX_BACKUP_BYTES)
        var size = 0
        try {
            while (true) {
                val read = input.read(buffer, size, buffer.size - size)
                if (read < 0) break
                size += read
                if (size == buffer.size) {
                    if (input.read() != -1) return null
                    break
                }
            }
            return runCatching {
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(buffer, 0, size)).toString()
            }.getOrNull()
        } finally {
            buffer.fill(0)
        }
    }

    /**
     * Two lowercase hex digits per byte make the 64-character form the decoder's regex expects.
     */
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
}
