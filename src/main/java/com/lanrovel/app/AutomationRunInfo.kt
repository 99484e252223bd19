/*
 * Immutable record of one automation run. The error is nullable.
 */
package com.lanrovel.app

internal data class AutomationRunInfo(
    val id: Int,
    val triggerKey: String,
    val status: String,
    val error: String?
)
