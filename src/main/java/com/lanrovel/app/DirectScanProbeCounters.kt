package com.lanrovel.app

import java.util.concurrent.atomic.AtomicInteger

/**
 * Atomic counters let probe callbacks on different threads count without losing increments.
 */
class DirectScanProbeCounters {
    private val mdnsFound = AtomicInteger(); private val mdnsResolved = AtomicInteger(); private val mdnsResolveFailures = AtomicInteger(); private val mdnsDiscoveryFailures = AtomicInteger()
    private val ssdpResponses = AtomicInteger(); private val ssdpParsed = AtomicInteger(); private val ssdpFailures = AtomicInteger()
    private val upnpSuccesses = AtomicInteger(); private val upnpFailures = AtomicInteger()
    /**
     * mdnsFound is exposed in the snapshot as mdnsServiceResponses.
     */
    fun mdnsServiceResponse() { mdnsFound.incrementAndGet() }; fun mdnsResolved() { mdnsResolved.incrementAndGet() }; fun mdnsResolveFailed() { mdnsResolveFailures.incrementAndGet() }; fun mdnsDiscoveryFailed() { mdnsDiscoveryFailures.incrementAndGet() }
    fun ssdpResponse() { ssdpResponses.incrementAndGet() }; fun ssdpParsed() { ssdpParsed.incrementAndGet() }; fun ssdpFailed() { ssdpFailures.incrementAndGet() }
    fun upnpSucceeded() { upnpSuccesses.incrementAndGet() }; fun upnpFailed() { upnpFailures.incrementAndGet() }
    /**
     * Each counter is read separately, so a snapshot taken during a scan is not one consistent
     * instant.
     */
    fun snapshot() = DirectScanProbeSnapshot(mdnsFound.get(), mdnsResolved.get(), mdnsResolveFailures.get(), mdnsDiscoveryFailures.get(), ssdpResponses.get(), ssdpParsed.get(), ssdpFailures.get(), upnpSuccesses.get(), upnpFailures.get())
}
