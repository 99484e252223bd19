/*
 * Compose-observable wrapper around HistoryBackupTransferDraft that keeps at most one pending
 * import at a time. It holds either a decoded import or an encrypted string, and each setter
 * clears the other.
 */
package com.lanrovel.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

internal class HistoryBackupTransferViewModel : ViewModel() {
    private val draft = HistoryBackupTransferDraft()
    var pendingImport by mutableStateOf<DirectScanHistoryBackupImport?>(null); private set
    var pendingEncryptedImport by mutableStateOf<String?>(null); private set
    fun setExportPayload(payload: String): Boolean = draft.setExportPayload(payload)
    fun takeExportBytes(): ByteArray? = draft.takeExportBytes()
    fun setImport(value: DirectScanHistoryBackupImport) {
        pendingEncryptedImport = null
        draft.setImport(value)
        // Reads back from the draft because the draft may reject the value, in which case the
        // observed state becomes null.
        pendingImport = draft.pendingImport
    }

    fun clearImport() {
        draft.clearImport()
        pendingImport = null
        pendingEncryptedImport = null
    }

    fun setEncryptedImport(value: String): Boolean {
        // Strings longer than 32768 chars are refused without touching the existing state.
        if (value.length > 32768) return false
        draft.clearImport()
        pendingImport = null
        pendingEncryptedImport = value
        return true
    }

    fun clearEncryptedImport() {
        pendingEncryptedImport = null
    }

    override fun onCleared() {
        draft.clear(); pendingImport = null; pendingEncryptedImport = null; super.onCleared()
    }
}
