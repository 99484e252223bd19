/*
 * Failure reasons from decodeDetailed: malformed data, unknown version, checksum mismatch.
 */
package com.lanrovel.app

enum class DirectScanHistoryBackupDecodeIssue {
    INVALID,
    UNSUPPORTED_VERSION,
    CHECKSUM_MISMATCH
}
