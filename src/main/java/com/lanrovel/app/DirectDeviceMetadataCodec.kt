/*
 * Turns device metadata into a dot-separated string of a version, a favorite flag and Base64url
 * text fields, and parses it back. encode trims and truncates to the length limits. decode accepts
 * the five-field version "2" form and the four-field version "1" form, and it returns null on
 * malformed input instead of throwing.
 */
package com.lanrovel.app

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID

object DirectDeviceMetadataCodec {
    const val MAX_NAME_LENGTH = 80
    const val MAX_NOTES_LENGTH = 4_096

    /**
     * The URL-safe alphabet without padding never produces '.', so encoded fields cannot contain
     * the separator.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    /**
     * For example, name " Lamp ", favorite true, empty notes and no room encode to "2.TGFtcA.1..".
     */
    fun encode(value: DirectDeviceMetadata): String = listOf(
        VERSION,
        encodeText(value.displayName.orEmpty().trim().take(MAX_NAME_LENGTH)),
        if (value.favorite) "1" else "0",
        encodeText(value.notes.take(MAX_NOTES_LENGTH)),
        encodeText(value.roomId.orEmpty()),
    ).joinToString(".")

    fun decode(raw: String?): DirectDeviceMetadata? {
        // Notes at the limit in three-byte UTF-8 characters encode to 16,384 Base64 characters.
        if (raw.isNullOrBlank() || raw.length > 17_000) return null
        // split keeps empty fields, so empty text still counts toward the field count.
        val parts = raw.split('.')
        // Legacy records have four fields without a room; current ones carry a fifth room field.
        val legacy = parts.size == 4 && parts[0] == LEGACY_VERSION
        val current = parts.size == 5 && parts[0] == VERSION
        if ((!legacy && !current) || parts[2] !in setOf("0", "1")) return null
        // An undecodable name becomes empty, while undecodable notes reject the record.
        val name = decodeText(parts[1])?.takeIf { it.isNotBlank() }.orEmpty()
        val notes = decodeText(parts[3]) ?: return null
        // A non-blank room must parse as a UUID and is stored in canonical form; otherwise the
        // return inside let rejects the whole record.
        val room = if (current) decodeText(parts[4])?.takeIf { value -> value.isNotBlank() }
            ?.let { value ->
                runCatching { UUID.fromString(value).toString() }.getOrNull() ?: return null
            } else null
        // Limits are checked on decoded characters, matching what encode truncates to.
        if (name.length > MAX_NAME_LENGTH || notes.length > MAX_NOTES_LENGTH) return null
        return DirectDeviceMetadata(name.ifBlank { null }, parts[2] == "1", notes, room)
    }

    private fun encodeText(value: String): String =
        encoder.encodeToString(value.toByteArray(StandardCharsets.UTF_8))

    private fun decodeText(value: String): String? = runCatching {
        String(decoder.decode(value), StandardCharsets.UTF_8)
    }.getOrNull()

    private const val LEGACY_VERSION = "1"

    private const val VERSION = "2"
}
