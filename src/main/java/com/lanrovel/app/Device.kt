/*
 * Immutable snapshot of one network device, combining scan results, user edits such as favorite
 * and notes, and control status.
 */
package com.lanrovel.app

/**
 * Only the first nine fields are required; the rest default to null, false, an empty string or
 * "unavailable".
 */
internal data class Device(
    val id: String,
    val name: String,
    val category: String,
    val ip: String?,
    val availability: String,
    val protocols: List<String>,
    val controllable: Boolean,
    val roomId: String?,
    val detail: String,
    val directObservedThisScan: Boolean = false,
    val manufacturer: String? = null,
    val model: String? = null,
    val displayName: String? = null,
    val favorite: Boolean = false,
    val notes: String = "",
    val hostName: String? = null,
    val controlAvailable: Boolean = false,
    val controlState: String = "unavailable",
    val controlPower: Boolean? = null,
    val controlAdapter: String? = null,
    val lastSeen: Double? = null,
)
