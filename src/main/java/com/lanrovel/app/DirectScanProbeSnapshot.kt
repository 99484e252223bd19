/*
 * An immutable copy of the nine probe counts, listed in counter order, with UPnP description
 * outcomes last.
 */
package com.lanrovel.app

data class DirectScanProbeSnapshot(
    val mdnsServiceResponses: Int,
    val mdnsResolved: Int,
    val mdnsResolveFailures: Int,
    val mdnsDiscoveryFailures: Int,
    val ssdpResponses: Int,
    val ssdpParsed: Int,
    val ssdpFailures: Int,
    val upnpDescriptionsSucceeded: Int,
    val upnpDescriptionsFailed: Int,
)
