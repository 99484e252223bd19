/*
 * Combines the system font scale with the user's preference, capped at 2.0, and picks a wide
 * layout from 700 dp.
 */
package com.lanrovel.app

internal object UiTextScalePolicy {
    const val WIDE_LAYOUT_MIN_WIDTH_DP = 700
    const val MAX_FONT_SCALE = 2.0f

    fun resolve(systemFontScale: Float, preference: UiTextScale): Float {
        // A NaN, infinite, zero or negative scale becomes 1.0, so 1.8 × 1.3 = 2.34 caps to 2.0.
        val safeSystemScale = systemFontScale.takeIf { it.isFinite() && it > 0f } ?: 1.0f
        return (safeSystemScale * preference.multiplier).coerceAtMost(MAX_FONT_SCALE)
    }

    fun useWideLayout(screenWidthDp: Int): Boolean = screenWidthDp >= WIDE_LAYOUT_MIN_WIDTH_DP
}
