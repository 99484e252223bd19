package com.lanrovel.app

data class DirectScanRecoverySuggestion(
    val code: DiscoveryIssueCode,
    val explanation: String,
)
