/*
 * Derives a truncated whole percent from observed over denominator; for example, 2 of 3 gives 66.
 */
package com.lanrovel.app

internal data class DirectScanObservedRate(val observed: Int, val denominator: Int) {
    val percent: Int? get() = if (denominator <= 0) null else ((observed.coerceIn(0, denominator) * 100) / denominator).coerceIn(0, 100)
}
