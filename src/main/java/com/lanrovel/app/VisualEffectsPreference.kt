/*
 * User choice for visual effects, with the string used for storage and a display label.
 */
package com.lanrovel.app

enum class VisualEffectsPreference(val storedValue: String, val label: String) {
    AUTOMATIC("automatic", "自动"),
    FULL("full", "完整"),
    REDUCED("reduced", "简化");

    companion object {
        /**
         * Null or unknown stored values fall back to AUTOMATIC.
         */
        fun fromStored(value: String?): VisualEffectsPreference =
            values().firstOrNull { it.storedValue == value } ?: AUTOMATIC
    }
}
