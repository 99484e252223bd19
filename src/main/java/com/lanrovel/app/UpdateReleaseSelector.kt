/*
 * Chooses the highest-versioned non-draft release whose tag parses, which has an APK that passes
 * the asset check, and which is newer than the installed version; null when none qualifies.
 */
package com.lanrovel.app

internal object UpdateReleaseSelector {
    fun select(releases: List<ReleaseInfo>, installed: AppVersion): UpdateCandidate? =
        releases
            .asSequence()
            .filterNot(ReleaseInfo::draft)
            .mapNotNull { release ->
                val version = AppVersion.parse(release.tag) ?: return@mapNotNull null
                val apk = release.apk ?: return@mapNotNull null
                // Equal versions are dropped too, so the build already installed is never offered.
                if (version <= installed || !UpdateNetworkPolicy.isValidAsset(apk)) return@mapNotNull null
                UpdateCandidate(
                    version = version,
                    tag = version.releaseTag(),
                    notes = release.notes.take(4000),
                    apk = apk,
                )
            }
            .maxByOrNull(UpdateCandidate::version)
}
