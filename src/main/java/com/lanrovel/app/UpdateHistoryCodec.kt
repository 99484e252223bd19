/*
 * Turns up to ten update history entries into one string of "kind|time|tag" records joined by
 * semicolons, and parses such a string back. Both directions cap the text at 4,096 characters.
 * Encoding gives up on the whole list if any kept entry fails isValid, while decoding drops bad
 * records one by one.
 */
package com.lanrovel.app

internal object UpdateHistoryCodec {
    const val MAX_ENTRIES = 10

    private const val MAX_ENCODED_CHARS = 4_096

    fun encode(entries: List<UpdateHistoryEntry>): String? {
        val bounded = entries.take(MAX_ENTRIES)
        // Only the first ten entries are checked, so an invalid eleventh entry does not block
        // encoding.
        if (bounded.any { !it.isValid() }) return null
        val encoded = bounded.joinToString(";") { entry ->
            "${entry.kind.key}|${entry.occurredAt}|${entry.tag ?: "-"}"
        }
        // Returns null when the result is too long rather than truncating it.
        return encoded.takeIf { it.length <= MAX_ENCODED_CHARS }
    }

    fun decode(raw: String?): List<UpdateHistoryEntry> {
        if (raw.isNullOrBlank() || raw.length > MAX_ENCODED_CHARS) return emptyList()
        // The ten-record cap applies before filtering, so malformed records among the first ten
        // reduce the count, and records past the tenth are never read.
        return raw.split(';').asSequence().take(MAX_ENTRIES).mapNotNull { item ->
            val fields = item.split('|')
            if (fields.size != 3) return@mapNotNull null
            val kind = UpdateEventKind.fromKey(fields[0])
                ?: return@mapNotNull null
            // "-" stands for a missing tag; any other tag must survive AppVersion parsing or the
            // record is dropped.
            val tag = if (fields[2] == "-") {
                null
            } else {
                AppVersion.parse(fields[2])?.releaseTag() ?: return@mapNotNull null
            }
            val occurredAt = fields[1].toLongOrNull()
                ?: return@mapNotNull null
            UpdateHistoryEntry(kind, tag, occurredAt)
        }.filter { it.isValid() }.toList()
    }

    /**
     * A tag must equal its own parse-and-releaseTag round trip, so only tags already in that form
     * are accepted.
     */
    private fun UpdateHistoryEntry.isValid(): Boolean = occurredAt > 0L &&
        (tag == null || AppVersion.parse(tag)?.releaseTag() == tag)
}
