/*
 * Immutable record of one automation, its trigger text and actions. The condition may be null.
 */
package com.lanrovel.app

internal data class AutomationInfo(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val trigger: String,
    val actions: List<AutomationActionInfo>,
    val condition: String?,
    val lastAttemptCount: Int
)
