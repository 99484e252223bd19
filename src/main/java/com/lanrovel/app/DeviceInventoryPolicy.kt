/*
 * Provides pure helpers that filter and order inventory lists, with accessor lambdas so the rules
 * fit any item type.
 */
package com.lanrovel.app

object DeviceInventoryPolicy {
    /**
     * A blank query matches everything; otherwise some field must contain the trimmed query,
     * ignoring case.
     */
    fun matchesSearch(query: String, fields: Iterable<String>): Boolean =
        query.isBlank() || fields.any { field -> field.contains(query.trim(), ignoreCase = true) }

    /**
     * Null, zero, negative, NaN or infinite times sort last, with ties broken by lowercased name
     * and then id; for example 5.0, null, 9.0 orders as 9.0, 5.0, null.
     */
    fun <T> newestFirst(
        values: List<T>,
        lastSeen: (T) -> Double?,
        displayName: (T) -> String,
        id: (T) -> String,
    ): List<T> = values.sortedWith(
        compareByDescending<T> { value -> lastSeen(value)?.takeIf { it.isFinite() && it > 0 } ?: Double.NEGATIVE_INFINITY }
            .thenBy { value -> displayName(value).lowercase() }
            .thenBy { value -> id(value) },
    )
}
