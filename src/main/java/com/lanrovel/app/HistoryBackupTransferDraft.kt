/*
 * Holds a pending export payload as UTF-8 bytes and a pending import, both capped in size. Export
 * bytes are handed out once as a copy, and the held buffer is zeroed on every replacement or
 * clear.
 */
package com.lanrovel.app

internal class HistoryBackupTransferDraft {
    // Zeroes the previous buffer before it is replaced.
    private var exportBytes: ByteArray? = null
        set(value) {
            field?.fill(0)
            field = value
        }

    var pendingImport: DirectScanHistoryBackupImport? = null
        private set

    fun setExportPayload(payload: String): Boolean {
        clearExport()
        val encoded = payload.toByteArray(Charsets.UTF_8)
        // Oversized payloads are zeroed and rejected, leaving nothing held because clearExport
        // already ran.
        if (encoded.size > DirectScanHistoryBackupCodec.MAX_BACKUP_BYTES) {
            encoded.fill(0)
            return false
        }
        exportBytes = encoded
        return true
    }

    fun takeExportBytes(): ByteArray? {
        val value = exportBytes?.copyOf()
        clearExport()
        return value
    }

    fun clearExport() {
        exportBytes = null
    }

    fun setImport(value: DirectScanHistoryBackupImport?) {
        // An import with more than MAX_RUNS runs is dropped to null, not truncated.
        pendingImport = value?.takeIf { it.runs.size <= DirectScanHistoryCodec.MAX_RUNS }
    }
    fun clearImport() {
        pendingImport = null
    }

    fun clear() {
        clearExport()
        clearImport()
    }
}
