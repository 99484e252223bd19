/*
 * One typed change from an optional prior value to a new one, with its time.
 */
package com.lanrovel.app

internal data class DeviceEvent(
    val type: String,
    val from: String?,
    val to: String,
    val occurredAt: Double,
)
