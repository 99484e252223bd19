/*
 * Counts mDNS, SSDP and UPnP probe outcomes during a scan using atomic integers, so callbacks on
 * different threads can increment them without locking. Each increment method raises exactly one
 * counter. The snapshot method copies all nine counters into a DirectScanProbeSnapshot.
 */
package com.lanrovel.app

import java.util.concurrent.atomic.AtomicInteger

class DirectScanProbeCounters {
    private val mdnsServiceResponses = AtomicInteger(); private val mdnsResolved = AtomicInteger(); private val mdnsResolveFailures = AtomicInteger(); private val mdnsDiscoveryFailures = AtomicInteger()
    private val ssdpResponses = AtomicInteger(); private val ssdpParsed = AtomicInteger(); private val ssdpFailures = AtomicInteger()
    private val upnpSuccesses = AtomicInteger(); private val upnpFailures = AtomicInteger()
    fun mdnsServiceResponse() { mdnsServiceResponses.incrementAndGet() }; fun mdnsResolved() { mdnsResolved.incrementAndGet() }; fun mdnsResolveFailed() { mdnsResolveFailures.incrementAndGet() }; fun mdnsDiscoveryFailed() { mdnsDiscoveryFailures.incrementAndGet() }
    fun ssdpResponse() { ssdpResponses.incrementAndGet() }; fun ssdpParsed() { ssdpParsed.incrementAndGet() }; fun ssdpFailed() { ssdpFailures.incrementAndGet() }
    fun upnpSucceeded() { upnpSuccesses.incrementAndGet() }; fun upnpFailed() { upnpFailures.incrementAndGet() }
    /**
     * Each counter is read on its own, so a snapshot taken while increments continue may mix
     * values from slightly different moments. Arguments are passed by position, so a new counter
     * must be added in the same place in both classes.
     */
    fun snapshot() = DirectScanProbeSnapshot(mdnsServiceResponses.get(), mdnsResolved.get(), mdnsResolveFailures.get(), mdnsDiscoveryFailures.get(), ssdpResponses.get(), ssdpParsed.get(), ssdpFailures.get(), upnpSuccesses.get(), upnpFailures.get())
}
