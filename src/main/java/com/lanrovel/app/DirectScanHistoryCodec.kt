/*
 * Turns up to ten completed scan runs into newline-separated text records and reads them back,
 * accepting v3, v2, v1 and an older "time:summary" layout. Encoding rejects the whole list if any
 * run has a non-positive time or a malformed id, or if the text is too long. Decoding drops bad
 * lines one at a time instead. Summaries and event transcripts are stored as unpadded URL-safe
 * Base64, so '|' and newlines cannot appear inside a field.
 */
package com.lanrovel.app

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

// Bounded persistence of completed scan runs. Records older than the retention
// window, malformed lines and invalid runs are skipped while decoding.
internal object DirectScanHistoryCodec {
    const val MAX_RUNS = 10

    const val MAX_PERSISTED_EVENTS = 12
    /**
     * Thirty days in milliseconds, 2,592,000,000.
     */
    const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    const val MAX_SUMMARY_CHARS = 512
    private const val MAX_EVENT_DATA_BYTES = 384
    private const val MAX_EVENT_DATA_CHARS = 512

    const val MAX_ENCODED_CHARS = 32_768
    /**
     * Only lowercase hyphenated UUID text matches.
     */
    private val RUN_ID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun encode(runs: List<DirectScanRun>): String? {
        if (runs.size > MAX_RUNS) return null
        val encoded = runs.map { run ->
            if (run.completedAtMs <= 0 || !run.runId.matches(RUN_ID)) return null
            // Control characters are removed before truncation, so up to 512 printable characters
            // survive.
            val summary = run.summary.filterNot { it.isISOControl() }.take(MAX_SUMMARY_CHARS)
            val summaryEncoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(summary.toByteArray(Charsets.UTF_8))
            val encodedEvents = encodeEvents(run.events)
            // The flag is kept only when takeLast will drop no events; 15 events on a complete run
            // store 0.
            val persistedComplete = if (run.eventTimelineComplete && run.events.size <= MAX_PERSISTED_EVENTS) 1 else 0
            "v3|${run.completedAtMs}|${run.runId}|$summaryEncoded|$persistedComplete|$encodedEvents"
        }.joinToString("\n")
        return if (encoded.length <= MAX_ENCODED_CHARS) encoded else null
    }

    fun decode(raw: String?, nowMs: Long, retentionMs: Long = RETENTION_MS): List<DirectScanRun> {
        if (raw.isNullOrBlank() || raw.length > MAX_ENCODED_CHARS || nowMs <= 0) return emptyList()
        // Zero or negative retention becomes 1 ms, and anything above thirty days is clipped to
        // thirty days.
        val retention = retentionMs.coerceIn(1, RETENTION_MS)
        // At most eleven lines are read, so lines past that are ignored even when earlier ones are
        // invalid.
        return raw.lineSequence().take(MAX_RUNS + 1).mapNotNull { line ->
            val parts = line.split('|', limit = 6)
            val isV3 = parts.size == 6 && parts[0] == "v3"
            val isV2 = parts.size == 5 && parts[0] == "v2"
            val isV1 = parts.size == 4 && parts[0] == "v1"
            // Oldest format: "<time>:<summary>" without a stored run id.
            val legacyEnd = line.indexOf(':').takeIf {
                it >= 0 && !line.startsWith("v1|") && !line.startsWith("v2|") && !line.startsWith("v3|")
            }
            val completedAtText = if (isV3 || isV2 || isV1) parts[1] else legacyEnd?.let { line.substring(0, it) }
            // Legacy lines get a name-based UUID from their own bytes, so identical lines get the
            // same id and collapse in distinctBy.
            val runId = if (isV3 || isV2 || isV1) parts[2] else UUID.nameUUIDFromBytes(line.toByteArray(Charsets.UTF_8)).toString()
            val summaryEncoded = if (isV3 || isV2 || isV1) parts[3] else legacyEnd?.let { line.substring(it + 1) }
            if (completedAtText.isNullOrEmpty() || summaryEncoded.isNullOrEmpty() || !runId.matches(RUN_ID)) return@mapNotNull null
            val completedAt = completedAtText.toLongOrNull()
                ?.takeIf { it in 1..nowMs && nowMs - it < retention } ?: return@mapNotNull null
            val summary = runCatching {
                String(Base64.getUrlDecoder().decode(summaryEncoded), Charsets.UTF_8)
            }.getOrNull() ?: return@mapNotNull null
            if (summary.length > MAX_SUMMARY_CHARS || summary.any { it.isISOControl() }) return@mapNotNull null
            val events = when {
                // Unreadable event data drops the whole run, not just its events.
                isV3 -> decodeEvents(parts[5]) ?: return@mapNotNull null
                isV2 -> decodeEvents(parts[4]) ?: return@mapNotNull null
                else -> emptyList()
            }
            val complete = when {
                // Only an exact "1" or "0" is accepted.
                isV3 -> when (parts[4]) {
                    "1" -> true
                    "0" -> false
                    else -> return@mapNotNull null
                }
                else -> false
            }
            // Duplicate ids keep their first line in file order, before sorting newest first.
            DirectScanRun(completedAt, summary, runId, events, complete)
        }.distinctBy { it.runId }.sortedByDescending { it.completedAtMs }.take(MAX_RUNS).toList()
    }

    private fun encodeEvents(events: List<DirectScanEvent>): String {
        // Keeps the last twelve events.
        val kept = events.takeLast(MAX_PERSISTED_EVENTS)
        // Compact persisted transcript: kind code (1-based), elapsed time in
        // 100 ms steps capped at 12 s, and a count capped at 9999.
        val raw = kept.joinToString(";") { event ->
            val kindCode = DirectScanEventKind.entries.indexOf(event.kind) + 1
            // For example, 12,345 ms clamps to 12,000 and stores 120, and 250 ms stores 2, since
            // division rounds down.
            val elapsed100ms = event.elapsedMs.coerceIn(0, 12_000) / 100L // 0..120
            val countBucket = event.count.coerceIn(1, 9999)
            "$kindCode,$elapsed100ms,$countBucket"
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray(Charsets.US_ASCII))
    }

    private fun decodeEvents(encoded: String): List<DirectScanEvent>? {
        // The length is checked before decoding, and 512 Base64 characters decode to 384 bytes.
        if (encoded.length > MAX_EVENT_DATA_CHARS) return null
        val bytes = runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull() ?: return null
        if (bytes.size > MAX_EVENT_DATA_BYTES) { bytes.fill(0); return null }
        val raw = runCatching {
            // The decoder throws on any non-ASCII byte, so raw becomes null.
            Charsets.US_ASCII.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
        bytes.fill(0)
        if (raw == null || raw.any { it.isISOControl() }) return null
        // An empty transcript encodes as an empty string and decodes to an empty list.
        if (raw.isEmpty()) return emptyList()
        val entries = raw.split(';')
        if (entries.size > MAX_PERSISTED_EVENTS) return null
        return entries.map { entry ->
            val fields = entry.split(',', limit = 3)
            // Returning here leaves decodeEvents, so one bad entry rejects the whole list.
            if (fields.size != 3) return null
            val code = fields[0].toIntOrNull()?.takeIf { it in 1..DirectScanEventKind.entries.size } ?: return null
            // Elapsed values come back as multiples of 100 ms, so finer timing is lost.
            val elapsedQuant = fields[1].toLongOrNull()?.takeIf { it in 0..120 } ?: return null
            val count = fields[2].toIntOrNull()?.takeIf { it in 1..9999 } ?: return null
            DirectScanEvent(
                kind = DirectScanEventKind.entries[code - 1],
                elapsedMs = elapsedQuant * 100L,
                count = count,
            )
        }
    }

    // Exposes the compact event encoding for backups.
    internal fun encodeEventsForBackup(events: List<DirectScanEvent>): String? =
        encodeEvents(events).takeIf { it.length <= MAX_EVENT_DATA_CHARS }

    /**
     * Applies the same size, charset and range checks as history decoding.
     */
    internal fun decodeEventsForBackup(encoded: String): List<DirectScanEvent>? =
        decodeEvents(encoded)
}
