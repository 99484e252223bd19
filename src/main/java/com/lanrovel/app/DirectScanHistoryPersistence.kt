/*
 * Reads stored history text, decodes the runs still within retention, and counts the lines it
 * dropped. When the canonical re-encoding differs from the stored text, it writes that encoding
 * back through the supplied callback. cleanupPending reports that storage still holds a
 * non-canonical value.
 */
package com.lanrovel.app

internal object DirectScanHistoryPersistence {
    fun read(
        raw: String?,
        nowMs: Long,
        write: (String) -> Boolean,
    ): DirectScanHistoryRead = read(
        raw = raw,
        nowMs = nowMs,
        retentionMs = DirectScanHistoryCodec.RETENTION_MS,
        write = write,
    )

    fun read(
        raw: String?,
        nowMs: Long,
        retentionMs: Long,
        write: (String) -> Boolean,
    ): DirectScanHistoryRead {
        // Null means nothing is stored, so no decode and no write happen.
        if (raw == null) return DirectScanHistoryRead(emptyList(), cleanupPending = false)
        val runs = DirectScanHistoryCodec.decode(raw, nowMs, retentionMs)
        // Blank text drops nothing, and oversized text counts as one dropped value; otherwise the
        // count is non-blank lines minus decoded runs, e.g. 5 lines and 3 runs give 2.
        val discarded = when {
            raw.isBlank() -> 0
            raw.length > DirectScanHistoryCodec.MAX_ENCODED_CHARS -> 1
            else -> raw.lineSequence().count { it.isNotBlank() } - runs.size
        }.coerceAtLeast(0)
        // When the runs cannot be encoded, no write is attempted and the discarded count stays 0.
        val canonical = DirectScanHistoryCodec.encode(runs)
            ?: return DirectScanHistoryRead(runs, cleanupPending = true)
        // Identical text skips the write entirely.
        if (canonical == raw) {
            return DirectScanHistoryRead(runs, cleanupPending = false, discardedEntryCount = discarded)
        }
        return DirectScanHistoryRead(
            runs = runs,
            cleanupPending = !write(canonical),
            discardedEntryCount = discarded,
        )
    }
}
