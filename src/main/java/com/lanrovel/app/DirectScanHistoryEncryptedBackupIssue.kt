/*
 * Failure kinds: malformed input versus wrong password or tampered data.
 */
package com.lanrovel.app

enum class DirectScanHistoryEncryptedBackupIssue {
    INVALID,
    PASSWORD_OR_DATA_INVALID,
}
