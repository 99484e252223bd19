/*
 * Builds recovery suggestions for a scan run. It merges issue codes parsed from the summary's
 * restricted-items text with codes implied by failure events, then removes duplicates. If neither
 * source gives a code, the run's outcome chooses between a network-unavailable hint, no
 * suggestions, and a single UNKNOWN code. lifecycleGuidance returns outcome guidance only for
 * cancelled or background-stopped runs.
 */
package com.lanrovel.app

internal object DirectScanRecoveryPolicy {
    fun suggestions(run: DirectScanRun): List<DirectScanRecoverySuggestion> {
        val outcome = DirectScanOutcomePolicy.classify(run.summary)
        val restrictedItems = if (run.summary.startsWith("扫描部分受限：")) {
            // Takes the text after the restricted-items marker up to the first full stop and
            // splits it on the full-width semicolon. Blank items and items starting with 另有 are
            // dropped.
            run.summary.substringAfter("受限项：", "").substringBefore("。")
                .split('；')
                .filter { it.isNotBlank() && !it.startsWith("另有") }
        } else {
            emptyList()
        }
        val observedCodes = run.events.mapNotNull { event ->
            when (event.kind) {
                DirectScanEventKind.MDNS_FAILED,
                DirectScanEventKind.MDNS_RETRY -> DiscoveryIssueCode.MDNS_START
                DirectScanEventKind.SSDP_FAILED -> DiscoveryIssueCode.SSDP_SOCKET
                DirectScanEventKind.UPNP_FAILED -> DiscoveryIssueCode.UPNP_DESCRIPTION
                else -> null
            }
        }
        val codes = (restrictedItems.map(DiscoveryIssueCatalog::classify) + observedCodes)
            .distinct()
        // Explicit codes win before the outcome is checked, so a COMPLETE run that logged an
        // SSDP_FAILED event still gets a suggestion.
        val effectiveCodes = when {
            codes.isNotEmpty() -> codes
            run.summary.startsWith("未连接到可用") -> listOf(DiscoveryIssueCode.NETWORK_UNAVAILABLE)
            outcome == DirectScanOutcome.COMPLETE -> emptyList()
            outcome == DirectScanOutcome.CANCELLED ||
                outcome == DirectScanOutcome.BACKGROUND_STOP -> emptyList()
            else -> listOf(DiscoveryIssueCode.UNKNOWN)
        }

        return effectiveCodes.map { code ->
            DirectScanRecoverySuggestion(code, code.recovery)
        }
    }

    fun lifecycleGuidance(run: DirectScanRun): String? =
        when (DirectScanOutcomePolicy.classify(run.summary)) {
            DirectScanOutcome.CANCELLED,
            DirectScanOutcome.BACKGROUND_STOP -> DirectScanOutcomePolicy.classify(run.summary).guidance
            else -> null
        }
}
