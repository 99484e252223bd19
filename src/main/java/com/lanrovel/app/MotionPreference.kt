/*
 * Motion choices, each with the string matched by fromStored and a display label.
 */
package com.lanrovel.app

enum class MotionPreference(val storedValue: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    REDUCED("reduced", "减少动态"),
}
