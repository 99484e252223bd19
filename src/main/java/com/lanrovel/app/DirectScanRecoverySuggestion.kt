/*
 * Pairs an issue code with the recovery text shown for it.
 */
package com.lanrovel.app

internal data class DirectScanRecoverySuggestion(
    val code: DiscoveryIssueCode,
    val explanation: String,
)
