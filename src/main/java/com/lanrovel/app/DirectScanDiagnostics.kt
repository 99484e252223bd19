package com.lanrovel.app

object DirectScanDiagnostics {
    private const val MAX_MDNS_RETRIES = 1

    fun shouldRetryMdns(attempt: Int): Boolean = attempt < MAX_MDNS_RETRIES

    fun exceptionName(error: Throwable): String =
        error.javaClass.simpleName.take(80).ifBlank { "" }

    fun summary(
        deviceCount: Int,
        mdnsDeviceCount: Int,
        ssdpDeviceCount: Int,
        issues: Collection<String>,
        probes: DirectScanProbeSnapshot? = null,
        unknownSameIpGroups: Int = 0,
    ): String {
        val safeIssues = issues
            .map {
                LanScanReportPrivacy.safeSummary(it)
                    .replace(Regex(""), " ")
                    .trim()
                    .take(120)
            }
            .filter { it.isNotEmpty() }
            .distinct()
        val base = if (safeIssues.isEmpty()) {
            if (deviceCount == 0) {
                ""
            } else {
                "${deviceCount}${mdnsDeviceCount}${ssdpDeviceCount}"
            }
        } else {
            val found = if (deviceCount == 0) "" else "${deviceCount}"
            val mainIssues = buildString {
                append(safeIssues.take(4).joinToString(""))
                val hidden = safeIssues.size - 4
                if (hidden > 0) append("$hidden")
            }
            "$found${mdnsDeviceCount}${ssdpDeviceCount}$mainIssues"
        }
        val evidence = probes?.let {
            "${it.mdnsServiceResponses}${it.mdnsResolved}${it.mdnsResolveFailures}${it.mdnsDiscoveryFailures}" +
                "${it.ssdpResponses}${it.ssdpParsed}${it.ssdpFailures}" +
                "${it.upnpDescriptionsSucceeded}${it.upnpDescriptionsFailed}"
        }.orEmpty()
        val groups = if (unknownSameIpGroups > 0) "${unknownSameIpGroups}" else ""
        return base + evidence + groups
    }
}
