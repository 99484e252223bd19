package com.lanrovel.app

data class DirectScanHistoryEncryptedBackupResult(
    val value: DirectScanHistoryBackupImport? = null,
    val issue: DirectScanHistoryEncryptedBackupIssue? = null,
)
