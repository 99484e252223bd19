/*
 * Decode outcome: imported history on success, otherwise an issue.
 */
package com.lanrovel.app

internal data class DirectScanHistoryEncryptedBackupResult(
    val value: DirectScanHistoryBackupImport? = null,
    val issue: DirectScanHistoryEncryptedBackupIssue? = null,
)
