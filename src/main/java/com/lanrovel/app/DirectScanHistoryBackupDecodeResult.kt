/*
 * Carries either a decoded backup import or a decode issue; both fields default to null.
 */
package com.lanrovel.app

internal data class DirectScanHistoryBackupDecodeResult(
    val value: DirectScanHistoryBackupImport? = null,
    val issue: DirectScanHistoryBackupDecodeIssue? = null,
)
