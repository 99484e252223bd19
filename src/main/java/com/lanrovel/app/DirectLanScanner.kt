/*
 * Runs one time-limited discovery of devices on the local Wi-Fi or Ethernet network. It combines
 * mDNS browsing of a fixed list of service types with an SSDP multicast search, then enriches SSDP
 * hits by fetching their UPnP description XML. Results from all three paths go through addRecord,
 * which merges sightings judged to be the same device and posts the stored record to the main
 * thread. The atomic active flag gates the callbacks and is cleared once by finish. Finish tears
 * down listeners, the socket, the multicast lock and the thread pool, then reports a summary and
 * the event timeline.
 */
package com.lanrovel.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * onDevice gets each new or merged record, and onProgress gets periodic snapshots. onFinished gets
 * the summary text, the event list and whether that list fits the persisted-event limit. All
 * callbacks are posted to the main looper.
 */
class DirectLanScanner(
    context: Context,
    private val onDevice: (DirectDeviceRecord) -> Unit,
    private val onFinished: (String?, List<DirectScanEvent>, Boolean) -> Unit,
    private val onProgress: (DirectScanProgress) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    // Callbacks, the stop timer, mDNS retries and progress ticks all run on this main-thread
    // handler.
    private val main = Handler(Looper.getMainLooper())
    // Four threads: one holds the SSDP listen loop, so at most three UPnP description reads run
    // alongside it.
    private val executor = Executors.newFixedThreadPool(4)
    // Set only by start and cleared only by finish through compareAndSet, so each scan starts and
    // finishes at most once. Late callbacks check it and do nothing once it is false.
    private val active = AtomicBoolean(false)
    // Keyed by record id and mutated only inside synchronized(records), so a dedup lookup and the
    // store that follows it act as one step.
    private val records = ConcurrentHashMap<String, DirectDeviceRecord>()
    private val issues: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val probeCounts = DirectScanProbeCounters()
    private val timeline = DirectScanTimeline(SystemClock::elapsedRealtime)
    // Count of UPnP reads queued or running; progressSnapshot reports the READING_UPNP phase while
    // it is above zero.
    private val pendingDescriptions = AtomicInteger(0)
    private val ssdpFinished = AtomicBoolean(false)
    // Guarded by synchronized(listeners) so finish can stop every discovery even while retries add
    // or remove entries.
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    // Every distinct LOCATION URL seen in SSDP replies; used both to skip repeats and to cap how
    // many descriptions are fetched.
    private val locations: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Both this queue and the resolving flag below are read and written only under
    // synchronized(pendingResolves).
    private val pendingResolves = ArrayDeque<Pair<NsdServiceInfo, NsdManager.ResolveListener>>()
    private var resolving = false

    // Published so finish, on another thread, can close the socket and unblock a receive call that
    // is waiting.
    @Volatile
    private var socket: MulticastSocket? = null

    @Volatile
    private var multicastLock: WifiManager.MulticastLock? = null

    @Volatile
    private var scanStartedAtElapsedMs: Long = 0L

    fun start() {
        // A second start while a scan is running returns here without side effects.
        if (!active.compareAndSet(false, true)) return
        val network = selectLocalNetwork()
        if (network == null) {
            // Finishing right after the flag was set means onFinished still reports this reason
            // and the timeline.
            finish("未连接到可用的 Wi-Fi 或以太网。手机直连扫描只在本地网络前台运行。")
            return
        }
        scanStartedAtElapsedMs = SystemClock.elapsedRealtime()
        recordEvent(DirectScanEventKind.SCAN_STARTED)
        ssdpFinished.set(false)
        // Starts the self-reposting progress tick; finish removes it.
        main.post(progressTask)
        // Failing to get the multicast lock does not stop the scan. SSDP replies may then be
        // missed, but the scan runs without it.
        runCatching {
            val lock = wifi.createMulticastLock("LanroVelDirectDiscovery")
            // Not reference-counted, so the single release in finish frees the lock however many
            // times it was acquired.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
        }
        MDNS_SERVICES.forEach { (type, category) -> startMdns(type, category) }
        executor.execute { scanSsdp(network) }
        // After 12 s the stop task calls finish(null), which is reported as a normal finish rather
        // than an interruption.
        main.postDelayed(stopTask, SCAN_WINDOW_MS)
    }

    fun stopBecauseBackgrounded() {
        finish("应用离开前台，直连扫描已停止。再次打开后可手动刷新。")
    }

    fun stopBecauseNetworkChanged() {
        finish("局域网连接已变化，直连扫描已停止。恢复 Wi-Fi/以太网后请手动刷新。")
    }

    fun cancelByUser() {
        finish("已取消本次局域网扫描；已关闭发现监听和扫描套接字。")
    }

    private fun selectLocalNetwork(): Network? {
        val activeNetwork = connectivity.activeNetwork
        // The active network is tried first, then the others. For example, with cellular active
        // and Wi-Fi also connected, the Wi-Fi network is chosen because cellular has neither
        // transport.
        return (listOfNotNull(activeNetwork) + connectivity.allNetworks.filter { it != activeNetwork })
            .distinct()
            .firstOrNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@firstOrNull false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
    }

    private fun startMdns(type: String, category: String, attempt: Int = 0) {
        val listener =
            object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) {
                    // A failed start goes through the same retry path as an exception thrown by
                    // discoverServices below.
                    retryMdns(type, category, attempt, "error $errorCode", this)
                }

                override fun onStopDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) {
                    // finish clears active before it stops listeners, so stop failures during
                    // teardown are not reported as issues.
                    if (active.get()) {
                        issues +=
                            "mDNS $type stop failed (error $errorCode)"
                    }
                }

                override fun onDiscoveryStarted(serviceType: String) {
                    if (active.get()) recordEvent(DirectScanEventKind.MDNS_STARTED)
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Matches the reported service type against the browsed type minus its
                    // trailing dot. For example "_ipp._tcp." becomes "_ipp._tcp", so responses of
                    // other types reaching this listener are ignored.
                    if (!active.get() || !serviceInfo.serviceType.contains(type.removeSuffix("."), ignoreCase = true)) return
                    probeCounts.mdnsServiceResponse()
                    recordEvent(DirectScanEventKind.MDNS_RESPONSE)
                    // Each found service is queued so that only one resolve runs at a time.
                    resolveInTurn(serviceInfo, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                                // The queue is advanced before the active check, so pending
                                // resolves keep draining even after the scan ends.
                                resolveNext()
                                if (active.get()) {
                                    probeCounts.mdnsResolveFailed()
                                    issues += "mDNS $type response resolution failed (error $errorCode)"
                                }
                            }
                            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                                resolveNext()
                                if (!active.get()) return
                            probeCounts.mdnsResolved()
                            val host = serviceInfo.host ?: return
                            val address = host.hostAddress ?: return
                            // Services that resolve to a non-private address are dropped before
                            // any record is built.
                            if (!DirectProtocol.isPrivateAddress(address)) return
                            val serviceKind = serviceInfo.serviceType ?: type
                            val inferredCategory = DirectProtocol.classify(serviceKind, fallback = category)
                            val rawHostName = host.hostName
                                ?.trimEnd('.')
                                ?.takeIf(String::isNotBlank)
                            val name = serviceInfo.serviceName?.trim()?.takeIf(String::isNotBlank)
                                ?: rawHostName
                                ?: address
                            // With a host name, the identity ignores service type and address, so
                            // one host advertising several services gets the same stable id.
                            // Without one, the identity falls back to address, service type and
                            // instance name.
                            val identity = if (rawHostName == null) {
                                "mdns|$inferredCategory|$address|$serviceKind|${serviceInfo.serviceName.orEmpty()}"
                            } else {
                                "mdns|$inferredCategory|$rawHostName"
                            }
                                addRecord(
                                    DirectDeviceRecord(
                                        id = DirectProtocol.stableId(identity),
                                    name = name,
                                    category = inferredCategory,
                                        ip = address,
                                        protocols = setOf("mDNS ${serviceKind.removeSuffix(".")}"),
                                        hostName = rawHostName,
                                    detail = "mDNS 服务 ${serviceKind.removeSuffix(".")} · 端口 ${serviceInfo.port}",
                                        identityEvidence = when {
                                            // The evidence label records which identifier the
                                            // identity above was built from.
                                            rawHostName != null -> "mdns_host_name"
                                            !serviceInfo.serviceName.isNullOrBlank() -> "mdns_instance_name"
                                            else -> null
                                        },
                                    ),
                                )
                            }
                        })
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

                override fun onDiscoveryStopped(serviceType: String) = Unit
            }
        // Registered before discovery starts so finish can stop this listener even if discovery is
        // still starting.
        synchronized(listeners) { listeners += listener }
        runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                // Synchronous exceptions from discoverServices count as a failed start, and their
                // class name is used as the reason.
                retryMdns(type, category, attempt, DirectScanDiagnostics.exceptionName(it), listener)
            }
    }

    // Android before 14 resolves one service at a time and fails an overlapping resolve, so
    // resolves wait in turn and each starts when the one before it ends.
    private fun resolveInTurn(service: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        synchronized(pendingResolves) {
            pendingResolves.addLast(service to listener)
            // When a resolve is already in flight, the new entry just waits; the running resolve's
            // callback will call resolveNext.
            if (resolving) return
            resolving = true
        }
        resolveNext()
    }

    private fun resolveNext() {
        val (service, listener) = synchronized(pendingResolves) {
            // resolving becomes false exactly when the queue is empty, so the next resolveInTurn
            // call starts a new chain.
            pendingResolves.removeFirstOrNull().also { resolving = it != null }
        } ?: return
        // If resolveService throws, its listener is never called, so the chain moves on to the
        // next entry here instead.
        runCatching { nsd.resolveService(service, listener) }.onFailure { resolveNext() }
    }

    private fun retryMdns(
        type: String,
        category: String,
        attempt: Int,
        reason: String,
        listener: NsdManager.DiscoveryListener,
    ) {
        // Counts the failure only while active, matching the other probe counters.
        if (active.get()) probeCounts.mdnsDiscoveryFailed()
        // The failed listener is removed and stopped before any retry, so a retry always registers
        // a fresh listener.
        synchronized(listeners) { listeners.remove(listener) }
        runCatching { nsd.stopServiceDiscovery(listener) }
        if (!active.get()) return
        // The retry limit comes from DirectScanDiagnostics.shouldRetryMdns; each retry passes
        // attempt + 1 and rechecks active when it fires.
        if (DirectScanDiagnostics.shouldRetryMdns(attempt)) {
            recordEvent(DirectScanEventKind.MDNS_RETRY)
            main.postDelayed(
                { if (active.get()) startMdns(type, category, attempt + 1) },
                MDNS_RETRY_DELAY_MS,
            )
        } else {
            recordEvent(DirectScanEventKind.MDNS_FAILED)
            issues += "mDNS $type unavailable after retry ($reason)"
        }
    }

    private fun scanSsdp(network: Network) {
        var localSocket: MulticastSocket? = null
        try {
            localSocket = MulticastSocket().apply {
                // TTL 2 keeps the multicast search close to the local segment.
                timeToLive = 2
                // A 500 ms receive timeout lets the loop recheck active, the deadline and the
                // response cap twice a second.
                soTimeout = 500
            }
            // Binds to the chosen Wi-Fi or Ethernet network so the search does not leave through
            // another interface.
            network.bindSocket(localSocket)
            socket = localSocket
            val request = (
                "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 1\r\n" +
                    "ST: ssdp:all\r\n\r\n"
            ).toByteArray(Charsets.US_ASCII)
            localSocket.send(
                DatagramPacket(
                    request,
                    request.size,
                    InetAddress.getByName("239.255.255.250"),
                    1900,
                ),
            )
            recordEvent(DirectScanEventKind.SSDP_SENT)
            // Listens for 4 s after sending, well inside the 12 s scan window, which leaves time
            // for description reads.
            val listenUntil = System.currentTimeMillis() + SSDP_WINDOW_MS
            var responseCount = 0
            while (active.get() &&
                System.currentTimeMillis() < listenUntil &&
                responseCount < MAX_SSDP_RESPONSES
            ) {
                // A datagram larger than 8 KiB is truncated to the buffer by receive.
                val buffer = ByteArray(8192)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    localSocket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Every received datagram counts toward the 64-response cap, including ones that
                // fail to parse below.
                responseCount += 1
                probeCounts.ssdpResponse()
                recordEvent(DirectScanEventKind.SSDP_RESPONSE)
                val source = packet.address.hostAddress ?: continue
                val text = String(packet.data, packet.offset, packet.length, Charsets.US_ASCII)
                val reply = DirectProtocol.parseSsdpReply(text, source) ?: continue
                probeCounts.ssdpParsed()
                val searchTarget = reply.searchTarget.orEmpty()
                // The part of the USN before "::" identifies the device rather than the service.
                // For example "uuid:abc::urn:x" gives "uuid:abc", so several replies from one
                // device share an identity.
                val usnIdentity = reply.usn?.substringBefore("::")?.takeIf(String::isNotBlank)
                val category = DirectProtocol.classify(
                    searchTarget,
                    reply.server,
                    usnIdentity ?: source,
                )
                // Without a USN, the identity joins source, target, server and location with "|".
                // Replies that differ in any of these then become separate records.
                val recordIdentity = usnIdentity ?: listOf(
                    source,
                    searchTarget,
                    reply.server.orEmpty(),
                    reply.location.orEmpty(),
                ).joinToString("|")
                val record =
                    DirectDeviceRecord(
                        id = DirectProtocol.stableId("ssdp|$recordIdentity"),
                        name = reply.server?.substringBefore('(')?.takeIf(String::isNotBlank)
                            ?: usnIdentity
                            ?: source,
                        category = category,
                        ip = source,
                        protocols = setOf("SSDP/UPnP"),
                        detail = "SSDP 目标 ${searchTarget.ifBlank { "未上报" }} · UDN " +
                            (usnIdentity ?: source).take(160),
                        identityEvidence = "ssdp_usn".takeIf { usnIdentity != null },
                    )
                addRecord(record)
                val location = reply.location ?: continue
                // add returns false for a repeated URL. Otherwise the set grows by one, so the
                // 13th distinct location makes the size 13, which is above 12, and it is skipped
                // along with all later ones.
                if (!locations.add(location) || locations.size > MAX_UPNP_DESCRIPTIONS) continue
                // Incremented before submitting so the progress phase cannot miss a read that
                // starts right away.
                pendingDescriptions.incrementAndGet()
                recordEvent(DirectScanEventKind.UPNP_STARTED)
                try {
                    executor.execute {
                        try {
                            readDescription(reply, location, record)
                        } finally {
                            pendingDescriptions.decrementAndGet()
                        }
                    }
                } catch (_: Throwable) {
                    pendingDescriptions.decrementAndGet()
                    probeCounts.upnpFailed()
                    recordEvent(DirectScanEventKind.UPNP_FAILED)
                }
            }
        } catch (error: Exception) {
            // Closing the socket from finish makes receive throw here; the check stops that from
            // being reported as an SSDP failure.
            if (active.get()) {
                probeCounts.ssdpFailed()
                recordEvent(DirectScanEventKind.SSDP_FAILED)
                issues += "SSDP search failed (${DirectScanDiagnostics.exceptionName(error)})"
            }
        } finally {
            runCatching { localSocket?.close() }
            // Clears the shared field only if it still points at this socket.
            if (socket === localSocket) socket = null
            // Marks the SSDP phase as over so progress moves to WAITING_MDNS once no descriptions
            // are pending.
            ssdpFinished.set(true)
        }
    }

    private fun readDescription(
        reply: SsdpReply,
        location: String,
        base: DirectDeviceRecord,
    ) {
        if (!active.get()) return
        val uri = runCatching { URI(location) }.getOrNull() ?: run {
            probeCounts.upnpFailed()
            recordEvent(DirectScanEventKind.UPNP_FAILED)
            return
        }
        val host = uri.host
        // Only plain http URLs are followed, and only when the URL host is literally the SSDP
        // sender's private IP. A location given by host name therefore fails this check.
        if (!uri.scheme.equals("http", ignoreCase = true) ||
            host != reply.sourceIp ||
            !DirectProtocol.isPrivateAddress(reply.sourceIp)
        ) {
            probeCounts.upnpFailed()
            recordEvent(DirectScanEventKind.UPNP_FAILED)
            return
        }
        // A URL that does not open an HttpURLConnection is counted as a failure instead of being
        // read.
        val connection = runCatching { URL(location).openConnection() as? HttpURLConnection }.getOrNull() ?: run {
            probeCounts.upnpFailed()
            recordEvent(DirectScanEventKind.UPNP_FAILED)
            return
        }
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx failure branch
            // below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            connection.setRequestProperty("Accept", "text/xml, application/xml")
            val code = connection.responseCode
            if (code !in 200..299) {
                probeCounts.upnpFailed()
                recordEvent(DirectScanEventKind.UPNP_FAILED)
                issues += "UPnP description returned HTTP $code"
                return
            }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                var total = 0
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The running total is checked before writing, so at most 256 KiB is buffered.
                    // The return exits readDescription from inside use, and the stream is still
                    // closed and the connection disconnected.
                    if (total > MAX_DESCRIPTION_BYTES) {
                        probeCounts.upnpFailed()
                        recordEvent(DirectScanEventKind.UPNP_FAILED)
                        issues += "UPnP description exceeded the size limit"
                        return
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val description = DirectProtocol.parseDescription(String(bytes, Charsets.UTF_8), location)
            if (description == null) {
                probeCounts.upnpFailed()
                recordEvent(DirectScanEventKind.UPNP_FAILED)
                issues += "UPnP description was invalid or unsupported"
                return
            }
            probeCounts.upnpSucceeded()
            val category = DirectProtocol.classify(
                description.deviceType,
                description.name,
                description.model,
                reply.searchTarget,
                fallback = base.category,
            )
            // The copy keeps the SSDP record's id, so addRecord folds the description fields into
            // that same device. Name and detail fall back to the SSDP values when the XML lacks
            // them.
            addRecord(
                base.copy(
                    name = description.name ?: base.name,
                    category = category,
                    manufacturer = description.manufacturer,
                    model = description.model,
                    detail = listOfNotNull(
                        description.deviceType,
                        description.manufacturer,
                        description.model,
                    ).joinToString(" · ").ifBlank { base.detail },
                    switchControlUrl = description.switchControlUrl,
                    switchServiceType = description.switchServiceType,
                ),
            )
        } catch (error: Exception) {
            // Failures after finish, such as reads interrupted by shutdownNow, are not counted.
            if (active.get()) {
                probeCounts.upnpFailed()
                issues += "UPnP description read failed (${DirectScanDiagnostics.exceptionName(error)})"
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun addRecord(incoming: DirectDeviceRecord) {
        // Drops records for non-private addresses and everything arriving after finish.
        if (!active.get() || !DirectProtocol.isPrivateAddress(incoming.ip)) return
        val delivered = synchronized(records) {
            // Linear search over every stored record for the first one the identity policy says is
            // the same device; cost grows with the number of records.
            val existing = records.values.firstOrNull {
                DirectDeviceIdentityPolicy.shouldDeduplicate(it, incoming)
            }
            val merged = if (existing == null) {
                incoming
            } else {
                existing.copy(
                    name = chooseName(existing.name, incoming.name),
                    category =
                        if (existing.category == "smart_device") {
                            incoming.category
                        } else {
                            existing.category
                        },
                    protocols = existing.protocols + incoming.protocols,
                    hostName = existing.hostName ?: incoming.hostName,
                    manufacturer = existing.manufacturer ?: incoming.manufacturer,
                    model = existing.model ?: incoming.model,
                    detail = listOf(existing.detail, incoming.detail)
                        .distinct()
                        .filterNot(String::isNullOrBlank)
                        .joinToString(" · ")
                        .take(1000),
                    switchControlUrl = incoming.switchControlUrl ?: existing.switchControlUrl,
                    switchServiceType = incoming.switchServiceType ?: existing.switchServiceType,
                    identityEvidence = existing.identityEvidence ?: incoming.identityEvidence,
                )
            }
            if (existing != null && existing.id != merged.id) records.remove(existing.id)
            // The merged record is stored under its own id and is what gets posted, so onDevice
            // sees the combined record rather than the raw sighting.
            records[merged.id] = merged
            merged
        }
        // The active check runs again on the main thread, so a record posted just before finish is
        // not delivered afterwards.
        main.post { if (active.get()) onDevice(delivered) }
    }

    private val progressTask =
        object : Runnable {
            override fun run() {
                if (!active.get()) return
                onProgress(progressSnapshot())
                // Reposts itself every 500 ms until finish removes it or active turns false.
                main.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }

    private fun progressSnapshot(): DirectScanProgress {
        val elapsed = (SystemClock.elapsedRealtime() - scanStartedAtElapsedMs).coerceAtLeast(0L)
        // READING_UPNP wins while any description is pending, even after SSDP has ended.
        val phase = when {
            pendingDescriptions.get() > 0 -> DirectScanPhase.READING_UPNP
            ssdpFinished.get() -> DirectScanPhase.WAITING_MDNS
            else -> DirectScanPhase.SEARCHING
        }
        return DirectScanProgress(
            elapsedMs = elapsed,
            phase = phase,
            observedRecords = records.size,
            probes = probeCounts.snapshot(),
            events = timeline.snapshot(),
        )
    }

    private fun recordEvent(kind: DirectScanEventKind) {
        // The timeline snapshot is taken on the recording thread, so the posted progress carries
        // the events as of this event.
        val snapshot = timeline.record(kind)
        main.post {
            if (active.get()) onProgress(progressSnapshot().copy(events = snapshot))
        }
    }

    private fun chooseName(
        existing: String,
        incoming: String,
    ): String {
        // Names starting like a UUID, a generated id, an IP address or a server banner are placeholders.
        val generic = Regex(
            "^(?:uuid:|direct-|[0-9]{1,3}(\\.[0-9]{1,3}){3}$|[^ ]+/[0-9]+(?:\\.[0-9]+)*)",
            RegexOption.IGNORE_CASE,
        )
        return if (generic.containsMatchIn(existing) && !generic.containsMatchIn(incoming)) incoming else existing
    }

    // Posted by start with the 12 s delay; a null reason marks the scan as run to completion.
    private val stopTask = Runnable { finish(null) }

    private fun finish(reason: String?) {
        // When the scan is already inactive, only the no-network reason from start still produces
        // an onFinished call. Any other reason returns without a report.
        if (!active.compareAndSet(true, false)) {
            if (reason?.startsWith("未连接到") == true) {
                main.post {
                    val events = timeline.snapshot()
                    onFinished(reason, events, events.size <= DirectScanHistoryCodec.MAX_PERSISTED_EVENTS)
                }
            }
            return
        }
        // The flag is already false, so pending ticks and the stop timer are removed before
        // teardown to stop them firing later.
        main.removeCallbacks(stopTask)
        main.removeCallbacks(progressTask)
        // Closing the socket breaks the SSDP loop out of receive.
        runCatching { socket?.close() }
        synchronized(listeners) {
            listeners.forEach { listener ->
                runCatching { nsd.stopServiceDiscovery(listener) }
            }
            listeners.clear()
        }
        runCatching {
            multicastLock?.takeIf { it.isHeld }?.release()
        }
        multicastLock = null
        // shutdownNow interrupts running description reads and makes any later execute call throw.
        executor.shutdownNow()
        // Any reason containing "取消", as cancelByUser's message does, maps to SCAN_CANCELLED.
        // Other given reasons map to SCAN_INTERRUPTED, and the timer's null maps to SCAN_FINISHED.
        val terminalEvent = when {
            reason?.contains("取消") == true -> DirectScanEventKind.SCAN_CANCELLED
            reason != null -> DirectScanEventKind.SCAN_INTERRUPTED
            else -> DirectScanEventKind.SCAN_FINISHED
        }
        timeline.record(terminalEvent)
        val mdnsCount = records.values.count { record -> record.protocols.any { it.startsWith("mDNS") } }
        val ssdpCount = records.values.count { "SSDP/UPnP" in it.protocols }
        val unknownOverlap = DirectDeviceIdentityPolicy.unknownSameIpGroups(records.values)
        // A given reason replaces the computed summary entirely. Without one, the summary is built
        // from device counts per protocol, issues, probe counts and same-IP groups of unknown
        // devices.
        val summary = reason ?: DirectScanDiagnostics.summary(
            deviceCount = records.size,
            mdnsDeviceCount = mdnsCount,
            ssdpDeviceCount = ssdpCount,
            issues = issues,
            probes = probeCounts.snapshot(),
            unknownSameIpGroups = unknownOverlap,
        )
        // The terminal event is recorded first, so the timeline appended to the summary includes
        // it.
        val finalSummary = DirectScanTimelinePolicy.appendToSummary(
            summary,
            timeline.snapshot(),
        )
        main.post {
            val events = timeline.snapshot()
            // The third argument tells the caller whether the whole event list fits the
            // persisted-history limit.
            onFinished(finalSummary, events, events.size <= DirectScanHistoryCodec.MAX_PERSISTED_EVENTS)
        }
    }

    companion object {
        private const val SCAN_WINDOW_MS = 12_000L
        private const val PROGRESS_INTERVAL_MS = 500L
        private const val SSDP_WINDOW_MS = 4_000L
        private const val MDNS_RETRY_DELAY_MS = 400L
        private const val HTTP_TIMEOUT_MS = 1_800
        private const val MAX_UPNP_DESCRIPTIONS = 12
        private const val MAX_DESCRIPTION_BYTES = 256 * 1024
        private const val MAX_SSDP_RESPONSES = 64

        /**
         * Each mDNS type is browsed once per scan, and its category is the fallback passed to
         * classify for services of that type.
         */
        private val MDNS_SERVICES = listOf(
            "_ipp._tcp." to "printer",
            "_ipps._tcp." to "printer",
            "_printer._tcp." to "printer",
            "_smb._tcp." to "nas",
            "_nfs._tcp." to "nas",
            "_afpovertcp._tcp." to "nas",
            "_googlecast._tcp." to "tv",
            "_airplay._tcp." to "tv",
            "_raop._tcp." to "tv",
            "_workstation._tcp." to "computer",
            "_ssh._tcp." to "computer",
            "_http._tcp." to "smart_device",
        )
    }

}
