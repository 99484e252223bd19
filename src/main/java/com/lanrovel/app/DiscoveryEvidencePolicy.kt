/*
 * Classifies discovery protocol strings by prefix, both for source filtering and for evidence
 * counts. Both methods trim each entry and compare the "mDNS" and "SSDP/UPnP" prefixes ignoring
 * case, so filtering and counting agree.
 */
package com.lanrovel.app

internal object DiscoveryEvidencePolicy {
    fun matches(protocols: List<String>, filter: DiscoverySourceFilter): Boolean {
        if (filter == DiscoverySourceFilter.ALL) return true
        // A device with no protocols matches only UNKNOWN, and a non-empty list never does.
        if (protocols.isEmpty()) return filter == DiscoverySourceFilter.UNKNOWN
        return protocols.any { protocol ->
            when (filter) {
                // This branch is unreachable after the early return but is required for an
                // exhaustive when.
                DiscoverySourceFilter.ALL -> true
                DiscoverySourceFilter.MDNS -> protocol.trim().startsWith("mDNS", ignoreCase = true)
                DiscoverySourceFilter.SSDP -> protocol.trim().startsWith("SSDP/UPnP", ignoreCase = true)
                DiscoverySourceFilter.OTHER -> !protocol.trim().startsWith("mDNS", ignoreCase = true) &&
                    !protocol.trim().startsWith("SSDP/UPnP", ignoreCase = true)
                DiscoverySourceFilter.UNKNOWN -> false
            }
        }
    }

    fun summarize(
        protocols: List<String>,
        hostName: String?,
        manufacturer: String?,
        model: String?
    ): DiscoveryEvidenceSummary {
        val mdns = protocols.count {
            it.trim().startsWith("mDNS", ignoreCase = true)
        }
        val ssdp = protocols.count {
            it.trim().startsWith("SSDP/UPnP", ignoreCase = true)
        }
        val other = protocols.count {
            !it.trim().startsWith("mDNS", ignoreCase = true) &&
                !it.trim().startsWith("SSDP/UPnP", ignoreCase = true)
        }
        // For example, ["mDNS", "ssdp/upnp x", "ARP"] with hostName "nas", a blank manufacturer
        // and a null model gives 1, 1, 1, 1; the three protocol counts always sum to
        // protocols.size.
        val attributes = listOf(hostName, manufacturer, model).count { !it.isNullOrBlank() }
        return DiscoveryEvidenceSummary(
            mdns,
            ssdp,
            other,
            attributes
        )
    }
}
