package com.lanrovel.app

/**
 * Text scale choices; storedValue is persisted and multiplier scales the font.
 */
enum class UiTextScale(val storedValue: String, val label: String, val multiplier: Float) {
    SYSTEM("system", "跟随系统", 1.0f),
    LARGE("large", "较大", 1.15f),
    EXTRA_LARGE("extra_large", "最大", 1.3f);

    companion object {
        /**
         * Unknown or null stored values fall back to SYSTEM.
         */
        fun fromStored(value: String?): UiTextScale =
            entries.firstOrNull { it.storedValue == value } ?: SYSTEM
    }
}
