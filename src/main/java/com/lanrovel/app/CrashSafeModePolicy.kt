/*
 * Picks the visual effects setting, forcing reduced effects whenever a crash report is still
 * pending.
 */
package com.lanrovel.app

public object CrashSafeModePolicy {
    public fun resolve(
        savedPreference: VisualEffectsPreference,
        hasPendingCrashReport: Boolean,
    ): VisualEffectsPreference {
        return if (hasPendingCrashReport) {
            VisualEffectsPreference.REDUCED
        } else {
            savedPreference
        }
    }
}
