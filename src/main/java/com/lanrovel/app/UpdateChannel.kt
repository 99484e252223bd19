/*
 * Holds the GitHub repository coordinates plus REST URLs for listing up to 100 releases and
 * fetching one asset.
 */
package com.lanrovel.app

internal object UpdateChannel {
    const val OWNER = "example-owner"
    const val REPOSITORY = "Gather-Home-Releases"
    const val RELEASES_API = "https://api.github.com/repos/$OWNER/$REPOSITORY/releases?per_page=100"

    fun assetApi(id: Long): String = "https://api.github.com/repos/$OWNER/$REPOSITORY/releases/assets/$id"
}
