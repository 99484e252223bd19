package com.lanrovel.app

// A saved direct-mode observation of a device, with the protocols it answered on
// and the time it was last seen.

data class SavedDirectObservation(
    val id: String,
    val name: String,
    val category: String,
    val ip: String,
    val protocols: List<String>,
    val hostName: String?,
    val manufacturer: String?,
    val model: String?,
    val detail: String,
    val lastSeen: Double,
)
