/*
 * Counts discovery evidence by source, plus metadata found out of metadataTotal.
 */
package com.lanrovel.app

internal data class DiscoveryEvidenceSummary(
    val mdnsCount: Int,
    val ssdpCount: Int,
    val otherCount: Int,
    val metadataCount: Int,
    val metadataTotal: Int = 3,
)
