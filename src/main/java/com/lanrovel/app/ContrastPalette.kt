/*
 * Groups five packed colour ints that ContrastPolicy hands out together.
 */
package com.lanrovel.app

data class ContrastPalette(
    val background: Int,
    val text: Int,
    val muted: Int,
    val surface: Int,
    val border: Int
)
