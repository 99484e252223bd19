/*
 * Holds the user-edited name, favorite flag, notes and room.
 */
package com.lanrovel.app

data class DirectDeviceMetadata(
    val displayName: String?,
    val favorite: Boolean,
    val notes: String,
    val roomId: String? = null,
)
