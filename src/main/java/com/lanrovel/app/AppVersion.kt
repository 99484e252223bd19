/*
 * Models a five-part version that orders field by field, formats itself as a release tag or a
 * version name, and parses either form back. Build is zero-padded to two digits in both forms, so
 * parse reads both outputs back.
 */
package com.lanrovel.app

data class AppVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int,
    val revise: Int
) : Comparable<AppVersion> {
    /**
     * Earlier fields win: a higher major outranks any minor, patch, build or revise.
     */
    override fun compareTo(other: AppVersion): Int = compareValuesBy(
        this,
        other,
        AppVersion::major,
        AppVersion::minor,
        AppVersion::patch,
        AppVersion::build,
        AppVersion::revise
    )

    fun releaseTag(): String = "v$major.$minor.$patch.${build.toString().padStart(2, '0')}-Revise$revise"

    fun versionName(): String = "$major.$minor.$patch.${build.toString().padStart(2, '0')}-r$revise"

    companion object {
        fun parse(value: String?): AppVersion? {
            // Null, blank or unmatched input returns null; a number too large for Int also returns
            // null. A missing revise suffix reads as revise 0.
            val match = versionPattern.matchEntire(value?.trim().orEmpty()) ?: return null
            // Drop(1) skips the whole-match group. An absent revise group is empty and becomes 0.
            // An oversized number exits parse with null.
            val numbers = match.groupValues.drop(1).map { it.ifEmpty { "0" }.toIntOrNull() ?: return null }
            if (numbers.any { it < 0 }) return null
            return AppVersion(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4])
        }

        private val versionPattern = Regex(
            """^v?(\d+)\.(\d+)\.(\d+)\.(\d+)(?:-(?:Revise|r)(\d+))?$""",
            RegexOption.IGNORE_CASE
        )
    }
}
