/*
 * Turns raw device flags into a DeviceStatusCue for availability, control access and power state,
 * with each function checking its cases in priority order.
 */
package com.lanrovel.app

object DeviceStatusCuePolicy {
    fun availability(
        directMode: Boolean,
        observedThisScan: Boolean,
        online: Boolean,
    ): DeviceStatusCue = when {
        // In direct mode the online flag is ignored: a device seen in this scan is DISCOVERED and
        // any other is UNKNOWN.
        directMode && observedThisScan -> DeviceStatusCue.DISCOVERED
        directMode -> DeviceStatusCue.UNKNOWN
        online -> DeviceStatusCue.ONLINE
        else -> DeviceStatusCue.OFFLINE
    }

    fun control(
        authorized: Boolean,
        capabilityRecognized: Boolean,
    ): DeviceStatusCue = when {
        // Authorization comes first, so an authorized device gets CONTROL_AUTHORIZED even if its
        // capability is unrecognized.
        authorized -> DeviceStatusCue.CONTROL_AUTHORIZED
        capabilityRecognized -> DeviceStatusCue.CONTROL_NEEDS_AUTH
        else -> DeviceStatusCue.READ_ONLY
    }

    /**
     * A null power reading maps to UNKNOWN, the same cue availability uses.
     */
    fun power(on: Boolean?): DeviceStatusCue = when (on) {
        true -> DeviceStatusCue.POWER_ON
        false -> DeviceStatusCue.POWER_OFF
        null -> DeviceStatusCue.UNKNOWN
    }
}
