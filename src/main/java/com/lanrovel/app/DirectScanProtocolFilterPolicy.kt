/*
 * Sorts a scan run into a protocol filter bucket from its report summary's mDNS and SSDP/UPnP
 * device record counts.
 */
package com.lanrovel.app

internal object DirectScanProtocolFilterPolicy {
    fun classify(run: DirectScanRun): DirectScanProtocolFilter {
        // A missing summary or a missing count yields UNKNOWN.
        val summary = DirectScanReportSummaryPolicy.from(run)
            ?: return DirectScanProtocolFilter.UNKNOWN
        val mdns = summary.mdnsDeviceRecords
            ?: return DirectScanProtocolFilter.UNKNOWN
        val ssdp = summary.ssdpUpnpDeviceRecords
            ?: return DirectScanProtocolFilter.UNKNOWN

        // If both counts are zero, the result is NO_RECORDS.
        return when {
            mdns > 0 && ssdp > 0 -> DirectScanProtocolFilter.BOTH
            mdns > 0 -> DirectScanProtocolFilter.MDNS_ONLY
            ssdp > 0 -> DirectScanProtocolFilter.SSDP_ONLY
            else -> DirectScanProtocolFilter.NO_RECORDS
        }
    }
}
