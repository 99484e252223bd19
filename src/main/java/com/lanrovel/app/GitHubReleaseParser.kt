/*
 * Turns a JSON array of release objects into ReleaseInfo entries, skipping items that aren't
 * objects or whose tag AppVersion.parse rejects. For each release it keeps the largest .apk asset
 * that passes UpdateNetworkPolicy.isValidAsset, or null when none does.
 */
package com.lanrovel.app

import org.json.JSONArray

internal object GitHubReleaseParser {
    fun parse(json: String): List<ReleaseInfo> {
        // JSONArray throws JSONException on text that isn't a JSON array; nothing here catches it.
        val releases = JSONArray(json)
        return (0 until releases.length()).mapNotNull { index ->
            val release = releases.optJSONObject(index) ?: return@mapNotNull null
            val tag = release.optString("tag_name", "")
            // Only the null check on the parsed version is used; the raw tag string is what gets
            // stored.
            AppVersion.parse(tag) ?: return@mapNotNull null
            val assets = release.optJSONArray("assets") ?: JSONArray()
            val apk = (0 until assets.length())
                .mapNotNull { assetIndex ->
                    val asset = assets.optJSONObject(assetIndex) ?: return@mapNotNull null
                    val assetName = asset.optString("name", "")
                    if (!assetName.endsWith(".apk", ignoreCase = true)) return@mapNotNull null
                    // A blank or literal "null" digest becomes null.
                    ReleaseApk(
                        id = asset.optLong("id", -1L),
                        name = assetName,
                        size = asset.optLong("size", -1L),
                        digest = asset.optString("digest", "").takeIf { it.isNotBlank() && it != "null" },
                    ).takeIf(UpdateNetworkPolicy::isValidAsset)
                }
                .maxByOrNull { asset -> asset.size }
            ReleaseInfo(
                tag = tag,
                draft = release.optBoolean("draft", true),
                notes = release.optString("body", ""),
                apk = apk,
            )
        }
    }
}
