/*
 * Decides whether a device category passes the selected category filter.
 */
package com.lanrovel.app

public object DeviceCategoryFilterPolicy {
    public fun matches(
        category: String,
        selected: String?,
        known: Set<String>,
    ): Boolean {
        // A null selection matches everything, and "other" matches only categories missing from
        // known.
        return when (selected) {
            null -> true
            "other" -> category !in known
            else -> category == selected
        }
    }
}
