/*
 * Pairs a device id with a power flag for one automation action.
 */
package com.lanrovel.app

internal data class AutomationActionInfo(
    val deviceId: String,
    val power: Boolean
)
