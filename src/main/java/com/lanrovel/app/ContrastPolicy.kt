/*
 * Supplies fixed high-contrast palettes and computes WCAG contrast ratios between packed ARGB
 * colours. Palette returns the dark or light set only when enabled, and null otherwise.
 * ContrastRatio turns each colour into relative luminance through luminance and luminanceChannel.
 * Alpha is ignored.
 */
package com.lanrovel.app

object ContrastPolicy {
    private val DARK = ContrastPalette(
        background = 0xFF000000.toInt(),
        text = 0xFFFFFFFF.toInt(),
        muted = 0xFFE6E6E6.toInt(),
        surface = 0xFF090909.toInt(),
        border = 0xFFFFFFFF.toInt()
    )

    private val LIGHT = ContrastPalette(
        background = 0xFFFFFFFF.toInt(),
        text = 0xFF000000.toInt(),
        muted = 0xFF303030.toInt(),
        surface = 0xFFFFFFFF.toInt(),
        border = 0xFF000000.toInt()
    )

    fun palette(dark: Boolean, enabled: Boolean): ContrastPalette? =
        if (enabled) (if (dark) DARK else LIGHT) else null

    fun contrastRatio(first: Int, second: Int): Double {
        val firstLuminance = luminance(first)
        val secondLuminance = luminance(second)
        val brightest = maxOf(firstLuminance, secondLuminance)
        val darkest = minOf(firstLuminance, secondLuminance)
        // The result runs from 1 to 21. Black against white gives (1 + 0.05) / (0 + 0.05) = 21.
        return (brightest + 0.05) / (darkest + 0.05)
    }

    private fun luminance(color: Int): Double =
        0.2126 * luminanceChannel(color, 16) +
            0.7152 * luminanceChannel(color, 8) +
            0.0722 * luminanceChannel(color, 0)

    private fun luminanceChannel(color: Int, shift: Int): Double {
        // Shifts 16, 8 and 0 select the red, green and blue bytes.
        val channel = ((color ushr shift) and 0xFF) / 255.0
        // Small values scale linearly; larger ones follow the 2.4 gamma curve.
        return if (channel <= 0.04045) channel / 12.92 else Math.pow((channel + 0.055) / 1.055, 2.4)
    }
}
