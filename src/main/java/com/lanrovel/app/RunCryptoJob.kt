package com.lanrovel.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Decrypts the pending encrypted backup with the typed password and, when it opens, hands it on
 * for the merge preview. Called off the main thread, because key derivation takes 600,000 PBKDF2
 * rounds. Nothing here touches the stored history: a wrong password or a damaged file only shows
 * an error.
 */
internal suspend fun runCryptoJob(
    encryptedBackup: String?,
    secret: CharArray,
    uiState: UiState,
    transferViewModel: HistoryBackupTransferViewModel,
    model: HomeModel,
    cryptoInProgress: MutableState<Boolean>,
) {
    try {
        // The retention in force decides which runs of the backup count as expired, with the
        // same fallback as the stored setting.
        val retention = DirectScanHistoryRetentionPolicy.decode(
            uiState.directScanHistoryRetentionDays.toString(),
        )
        // decode zeroes secret itself; the caller wipes its copy again when the job ends.
        val result = DirectScanHistoryEncryptedBackup.decode(
            raw = encryptedBackup,
            password = secret,
            nowMs = System.currentTimeMillis(),
            retentionMs = retention.retentionMs,
        )
        val backup = result.value
        // Compose state and the view model are written on the main thread.
        withContext(Dispatchers.Main) {
            if (backup != null) {
                transferViewModel.setImport(backup)
            } else {
                model.showError(
                    when (result.issue) {
                        // A GCM tag mismatch cannot tell a wrong password from altered data.
                        DirectScanHistoryEncryptedBackupIssue.PASSWORD_OR_DATA_INVALID ->
                            "密码错误或备份文件已损坏；现有历史记录未更改。"
                        DirectScanHistoryEncryptedBackupIssue.INVALID, null ->
                            "无法读取此加密备份：文件格式无效或已损坏；现有历史记录未更改。"
                    },
                )
            }
        }
    } finally {
        // NonCancellable so the button is enabled again even when the job was cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            cryptoInProgress.value = false
        }
    }
}
