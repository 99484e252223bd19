/*
 * Reads the stored motion preference, falling back to SYSTEM for null or unknown values. Motion is
 * reduced for REDUCED, for constrained hardware, or for a finite animator scale at or below zero.
 */
package com.lanrovel.app

object MotionPolicy {
    fun fromStored(value: String?): MotionPreference =
        MotionPreference.entries.firstOrNull { it.storedValue == value } ?: MotionPreference.SYSTEM

    fun shouldReduce(preference: MotionPreference, systemAnimatorScale: Float, constrainedHardware: Boolean): Boolean =
        preference == MotionPreference.REDUCED ||
            constrainedHardware ||
            (systemAnimatorScale.isFinite() && systemAnimatorScale <= 0f)
}
