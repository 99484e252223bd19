/*
 * Holds the screen state and runs the app in two modes. With a stored, paired server it makes
 * HTTPS calls pinned to a saved certificate fingerprint. Without a server it runs NSD discovery
 * and direct LAN scans, keeping this session's scan records in memory and persisting observations,
 * rooms, grants and history through SecureStore. Entry points change state by copy. IO work runs
 * on viewModelScope and, in the server-mode calls, switches to Main before writing state. The init
 * block restores persisted state and then decides whether to discover or refresh. Update steps are
 * passed to helper objects that receive this model.
 */
package com.lanrovel.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's view model: it owns the screen state, the secure store and every job that talks to
 * the home server, the LAN scanner or the release host. Pages only read [state] and call the
 * members below; background work hops back to the main thread before it writes the state.
 */
internal class HomeModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is the application context, so the store, the NSD manager and the scanner are not tied
     * to an Activity's lifetime.
     */
    val context: Context = application.applicationContext
    val store = SecureStore(context)

    /** Compose state, so every page that reads it recomposes on a change. */
    var state by mutableStateOf(UiState())

    /** The running update download; the progress and completion steps compare against it. */
    var updateDownloadControl: UpdateDownloadControl? = null

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Non-null while an NSD discovery is registered. setDiscovery checks it so a second start
     * never registers a second listener.
     */
    private var discovery: DiscoveryListener? = null
    /**
     * Non-null while a direct scan runs. finishDirectScan clears it, and canStart is told whether
     * it is set.
     */
    private var scanner: DirectLanScanner? = null
    /**
     * Wall-clock start of the last direct scan, used for the restart cooldown. Zero means no scan
     * has started this session.
     */
    private var lastScanStartMs = 0L
    // Records of this session's scans, kept for control: the saved observations hold no
    // control URL.
    private val directRecords = mutableMapOf<String, DirectDeviceRecord>()
    /**
     * Compares successive LAN availability snapshots and yields a transition only when an alert or
     * scan stop is due.
     */
    private val lanChanges = LanTransportChangeReducer()
    /**
     * The latest transport classification. In the code shown it is read only when building a
     * support report.
     */
    private var lanTransport = LocalNetworkTransport.DISCONNECTED

    /**
     * Restores persisted state before anything starts, so discovery, refresh and the pages all
     * begin from the saved server, history and view settings.
     */
    init {
        val host = store.host()
        val fingerprint = store.fingerprint()
        // A server counts as configured only when both host and fingerprint are stored. The host
        // fills both the first and third Server fields.
        val server = if (host != null && fingerprint != null) Server(host, store.port(), host, fingerprint) else null
        val view = store.directScanHistoryViewPreferences()
        val history = store.directScanHistory()
        // paired also needs a stored token. Saved observations are rebuilt with seen=false, so
        // they show as "unknown". Because directRecords is empty at this point, none of them is
        // controllable until a rescan reports it again.
        state = state.copy(
            server = server,
            paired = server != null && store.token() != null,
            directDevices = store.savedDirectObservations().map { saved ->
                directDevice(saved.id, saved.name, saved.category, saved.ip, saved.protocols, saved.hostName, saved.manufacturer, saved.model, saved.detail, false, saved.lastSeen)
            },
            localRooms = store.directRooms(),
            directScanHistory = history,
            directScanMessage = history.firstOrNull()?.summary,
            directScanHistoryCleanupWarning = store.directScanHistoryCleanupPending(),
            directScanHistoryDiscardedCount = store.directScanHistoryDiscardedCount(),
            directScanHistoryRetentionDays = store.directScanHistoryRetentionOption().days,
            directScanHistoryFilter = view.filter,
            directScanProtocolFilter = view.protocolFilter,
            directScanTimelineFilter = view.timelineFilter,
            directScanQualityOrder = view.qualityOrder,
            directScanHistoryNewestFirst = view.newestFirst,
            updateHistory = store.updateHistory(),
            updateLastCheckedAt = store.lastUpdateCheckedAt(),
            updateLastResult = store.lastUpdateResult(),
            supportDraft = store.supportDraft(System.currentTimeMillis()),
        )
        // Leftover partial update downloads are removed from the cache directory off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) { UpdateCacheMaintenance.removeIncompleteDownloads(context.cacheDir) }
        // With no server, discovery starts. With a paired server, the data is refreshed. A server
        // that is saved but unpaired gets neither.
        if (server == null) setDiscovery(true) else if (state.paired) refresh()
    }

    fun showError(message: String) {
        state = state.copy(error = message)
    }

    fun dismissError() {
        state = state.copy(error = null)
    }

    fun dismissNetworkAlert() {
        state = state.copy(networkAlert = null)
    }

    /** Called when the activity leaves the foreground: a direct scan only runs in front. */
    fun onBackgrounded() {
        // Does nothing when no scan is running.
        scanner?.stopBecauseBackgrounded()
    }

    /** Called with each LAN snapshot; the first one only seeds the reducer. */
    fun onLanChanged(availability: LanTransportAvailability, other: Boolean) {
        // The transport class is updated on every snapshot, including the first, before the
        // reducer decides whether anything changed.
        lanTransport = LanTransportPolicy.classify(availability.wifi, availability.ethernet, other)
        // A null transition, including the seeding first snapshot, leaves the alert and any
        // running scan untouched.
        val transition = lanChanges.update(availability) ?: return
        state = state.copy(networkAlert = transition.message)
        if (transition.stopDirectScan) scanner?.stopBecauseNetworkChanged()
    }

    // ---- Server mode ----

    fun setDiscovery(enabled: Boolean) {
        // The flag is written first, so the switch reflects the request even if starting the
        // discovery fails.
        state = state.copy(discoveryEnabled = enabled)
        if (enabled && discovery == null) {
            val listener = DiscoveryListener(nsd, this)
            discovery = listener
            // If discoverServices throws, the listener is told the start failed with error code 0,
            // so it sees the same failure path as an NSD-reported one.
            runCatching { nsd.discoverServices("_lanrovel._tcp", NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { listener.onStartDiscoveryFailed("_lanrovel._tcp", 0) }
        } else if (!enabled) {
            // Cleared first: stopping reports back through setDiscovery(false) again.
            val running = discovery ?: return
            discovery = null
            // A failure to stop is ignored. discovery is already null, so a later enable registers
            // a fresh listener.
            runCatching { nsd.stopServiceDiscovery(running) }
        }
    }

    /**
     * Returns true only when the server was saved. Example: "AB:CD ef…" becomes "abcdef…" before
     * the 64-hex check, and a port of " 443 " parses to 443.
     */
    fun saveManualServer(host: String, port: String, fingerprint: String): Boolean {
        val portNumber = port.trim().toIntOrNull()
        // The same 64-hex SHA-256 that discovery demands; separators people copy along are dropped.
        val normalized = fingerprint.replace(":", "").replace(" ", "").lowercase(Locale.ROOT)
        // Checks run in order and only the first problem is shown.
        val problem = when {
            host.isBlank() -> "请输入主机地址。"
            portNumber == null || portNumber !in 1..65535 -> "端口必须是 1 到 65535 之间的数字。"
            !Regex("^[0-9a-f]{64}$").matches(normalized) -> "证书指纹必须是 64 位十六进制 SHA-256。"
            else -> null
        }
        if (problem != null) {
            showError(problem)
            return false
        }
        // portNumber is non-null here because the null case returned above. The trimmed host fills
        // both host fields.
        val server = Server(host.trim(), portNumber!!, host.trim(), normalized)
        // The pairing holds only for the certificate it was made with.
        val samePin = normalized == store.fingerprint()
        // Discovery is stopped once a server has been set by hand.
        setDiscovery(false)
        store.save(server, null)
        // Pairing survives only if the fingerprint is unchanged and the app was already paired.
        // Any other case needs a new pairing.
        state = state.copy(server = server, paired = samePin && state.paired, error = null)
        return true
    }

    fun pair(code: String) {
        // showError returns Unit, so these guards both report the problem and end the call.
        val server = state.server ?: return showError("请先连接家庭服务器。")
        if (code.isBlank()) return showError("请输入配对码。")
        state = state.copy(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The code is trimmed before sending. A reply without "token" makes getString
                // throw, and that lands in the failure branch.
                request(server, "/api/pair", "POST", null, JSONObject().put("code", code.trim()).put("client_name", "Gather Home Android"))
                    .getString("token")
            }
            withContext(Dispatchers.Main) {
                result.onSuccess { token ->
                    store.save(server, token)
                    state = state.copy(paired = true, busy = false, error = null)
                    // A successful pairing immediately loads the server's data with the new token.
                    refresh()
                }
                result.onFailure { state = state.copy(busy = false, error = "配对失败：${friendlyError(it)}") }
            }
        }
    }

    fun refresh() {
        // With no server configured, a refresh runs a direct LAN scan instead.
        val server = state.server ?: return startDirectDiscovery()
        val token = store.token()
        state = state.copy(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The five requests run in sequence inside one runCatching. Any failure, whether
                // HTTP, TLS or a missing JSON field, aborts the whole refresh, and nothing partial
                // is applied.
                val devices = toDevices(request(server, "/api/devices", "GET", token).getJSONArray("devices"))
                val rooms = request(server, "/api/rooms", "GET", token).getJSONArray("rooms").objects().map {
                    RoomInfo(it.getString("id"), it.getString("name"), it.optInt("count"))
                }
                val membersJson = request(server, "/api/members", "GET", token)
                val members = membersJson.getJSONArray("members").objects().map {
                    MemberInfo(it.getString("id"), it.getString("name"), it.getString("role"), it.optInt("clients"))
                }
                val automationsJson = request(server, "/api/automations", "GET", token)
                val automations = automationsJson.getJSONArray("automations").objects().map { item ->
                    AutomationInfo(
                        item.getString("id"), item.getString("name"), item.optBoolean("enabled"), item.optString("trigger"),
                        item.optJSONArray("actions")?.objects()?.map { AutomationActionInfo(it.getString("device_id"), it.optBoolean("power")) }.orEmpty(),
                        item.optStringOrNull("condition"), item.optInt("last_attempt_count"),
                    )
                }
                // runs is optional and keyed by automation id. A missing object gives an empty
                // map.
                val runsJson = automationsJson.optJSONObject("runs") ?: JSONObject()
                val runs = runsJson.keys().asSequence().associateWith { id ->
                    runsJson.getJSONArray(id).objects().map {
                        AutomationRunInfo(it.getInt("id"), it.optString("trigger_key"), it.optString("status"), it.optStringOrNull("error"))
                    }
                }
                // When the network reply has no "online" count, the count falls back to the
                // devices whose availability is "online".
                val network = request(server, "/api/network", "GET", token)
                // Applied on the main thread to the state as it is then, so nothing set meanwhile is lost.
                val loaded: (UiState) -> UiState = { current -> current.copy(
                    devices = devices, rooms = rooms, members = members,
                    currentRole = membersJson.optString("current_role", "viewer"),
                    automations = automations, automationRuns = runs,
                    online = network.optInt("online", devices.count { it.availability == "online" }),
                    diagnostics = network.optStringOrNull("diagnostics"),
                    lastRefresh = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date()),
                ) }
                // The result is a function over state, not a state; it is applied on the main
                // thread.
                loaded
            }
            withContext(Dispatchers.Main) {
                // busy and error are cleared only after the loaded data is merged into the current
                // state.
                result.onSuccess { state = it(state).copy(busy = false, error = null) }
                result.onFailure { state = state.copy(busy = false, error = "刷新失败：${friendlyError(it)}") }
            }
        }
    }

    fun loadDeviceHistory(device: Device) {
        val server = state.server ?: return
        val token = store.token()
        // The old list is emptied before the call, so a previous device's events are not shown
        // while this one loads.
        state = state.copy(history = emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                request(server, "/api/devices/${device.id}/history", "GET", token).getJSONArray("events").objects().map {
                    // occurred_at uses optDouble, so a missing value reads as NaN. type, to and
                    // the events array are required.
                    DeviceEvent(it.getString("type"), it.optStringOrNull("from"), it.getString("to"), it.optDouble("occurred_at"))
                }
            }
            withContext(Dispatchers.Main) {
                result.onSuccess { state = state.copy(history = it) }
                result.onFailure { state = state.copy(error = "无法读取设备历史：${friendlyError(it)}") }
            }
        }
    }

    /**
     * Only "owner" and "admin" may edit. Any other role, including the "viewer" default that
     * refresh falls back to, may not.
     */
    fun canEdit(): Boolean = state.currentRole == "owner" || state.currentRole == "admin"

    fun saveServerDevice(device: Device, displayName: String, favorite: Boolean, notes: String, roomId: String?) {
        val server = state.server ?: return
        val token = store.token()
        state = state.copy(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            // The history reload starts after updateDevice returns, on the same IO coroutine.
            updateDevice(displayName, favorite, notes, roomId, server, device, token)
            loadDeviceHistory(device)
        }
    }

    fun ask(question: String) {
        val server = state.server ?: return
        if (question.isBlank()) return showError("请输入问题。")
        val token = store.token()
        state = state.copy(busy = true)
        viewModelScope.launch(Dispatchers.IO) {
            // The question is trimmed. Answer, message and draft each replace the previous ones,
            // and a missing field becomes null.
            val result = runCatching { request(server, "/api/assistant", "POST", token, JSONObject().put("question", question.trim())) }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    state = state.copy(
                        busy = false,
                        assistantAnswer = it.optStringOrNull("answer"),
                        assistantMessage = it.optStringOrNull("message"),
                        assistantDraft = it.optJSONObject("draft"),
                    )
                }
                result.onFailure { state = state.copy(busy = false, error = "AI 管家暂时无法回答：${friendlyError(it)}") }
            }
        }
    }

    fun confirmDraft() {
        val server = state.server ?: return
        val draft = state.assistantDraft ?: return
        val token = store.token()
        viewModelScope.launch(Dispatchers.IO) {
            // The assistant's draft object is posted unchanged. On success it is cleared and
            // refresh shows the new automation.
            val result = runCatching { request(server, "/api/automations", "POST", token, draft) }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    state = state.copy(assistantDraft = null, assistantMessage = "自动化已创建。")
                    refresh()
                }
                result.onFailure { state = state.copy(error = "无法创建自动化：${friendlyError(it)}") }
            }
        }
    }

    /** One HTTPS call to the paired server, trusting only the certificate it was saved with. */
    fun request(server: Server, path: String, method: String, token: String?, body: JSONObject? = null): JSONObject {
        // The URL is built from the stored host and port, so the scheme is always https.
        val connection = URL("https", server.host, server.port, path).openConnection() as HttpsURLConnection
        try {
            // A new TLS context is made per call. Its only trust manager is pinned to this
            // server's saved fingerprint.
            val tls = SSLContext.getInstance("TLS")
            tls.init(null, arrayOf(PinnedTrustManager(server.fingerprint)), SecureRandom())
            connection.sslSocketFactory = tls.socketFactory
            // The pinned fingerprint identifies the server; its certificate names no LAN address.
            connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            // Connect and read timeouts are 8 s and 15 s.
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            // Some HTTP stacks refuse PATCH; the method then travels in the override header.
            runCatching { connection.requestMethod = method }.onFailure {
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", method)
            }
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is sent as UTF-8 JSON. Setting doOutput before writing is required for
                // the output stream.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode performs the request.
            val code = connection.responseCode
            // errorStream may be null, which gives an empty text. Either body is read up to
            // 1_048_576 bytes (1 MiB).
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { String(it.readBounded(1_048_576), Charsets.UTF_8) }.orEmpty()
            if (code >= 400) {
                // The server's "error" field is appended when the body is JSON and the field is
                // non-blank. Otherwise only the status remains, such as "HTTP 401".
                val reason = runCatching { JSONObject(text).optString("error") }.getOrNull()?.ifBlank { null }
                throw IOException("HTTP $code${reason?.let { "：$it" } ?: ""}")
            }
            // An empty success body becomes an empty object, so a caller's getJSONArray on it
            // throws and reaches that caller's failure path.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            // The connection is disconnected in finally, so it is released on success, on an HTTP
            // error and on an exception.
            connection.disconnect()
        }
    }

    /**
     * id and name are required, and a device without them makes the whole list throw. The other
     * fields default.
     */
    fun toDevices(array: JSONArray): List<Device> = array.objects().map {
        Device(
            id = it.getString("id"),
            name = it.getString("name"),
            category = it.optString("category", "other"),
            ip = it.optStringOrNull("ip"),
            availability = it.optString("availability", "unknown"),
            protocols = it.optJSONArray("protocols")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty(),
            controllable = it.optBoolean("controllable"),
            roomId = it.optStringOrNull("room_id"),
            detail = it.optString("detail"),
            manufacturer = it.optStringOrNull("manufacturer"),
            model = it.optStringOrNull("model"),
            displayName = it.optStringOrNull("display_name"),
            favorite = it.optBoolean("favorite"),
            notes = it.optString("notes"),
            hostName = it.optStringOrNull("host_name"),
            lastSeen = if (it.has("last_seen") && !it.isNull("last_seen")) it.optDouble("last_seen") else null,
        )
    }

    /**
     * An SSLException caused by a CertificateException gets the same fingerprint-mismatch text as
     * a bare CertificateException. Other causes show the exception's own message, or its class
     * name when there is none.
     */
    fun friendlyError(error: Throwable): String = when (error) {
        is CertificateException -> "服务器证书与已保存的指纹不一致。"
        is SSLException -> if (error.cause is CertificateException) "服务器证书与已保存的指纹不一致。" else "安全连接失败：${error.message}"
        is SocketTimeoutException -> "连接超时，请确认设备与服务器在同一局域网。"
        is ConnectException -> "无法连接到服务器。"
        else -> error.message ?: error.javaClass.simpleName
    }

    // ---- Direct mode ----

    fun startDirectDiscovery() {
        val now = System.currentTimeMillis()
        // canStart is given the time now, the last start and whether a scan is running.
        if (!DirectScanSessionPolicy.canStart(now, lastScanStartMs, scanner != null)) {
            // A refusal shows a message only when it comes from the cooldown. A start requested
            // while a scan is running is ignored silently.
            if (scanner == null) {
                // Rounds the remaining milliseconds up to whole seconds: 1500 ms gives
                // (1500+999)/1000 = 2, and 1000 ms gives 1.
                val seconds = (DirectScanSessionPolicy.remainingDelayMs(now, lastScanStartMs) + 999) / 1000
                showError("刚刚扫描过，请在 $seconds 秒后再试。")
            }
            return
        }
        // The cooldown clock starts when the scan starts, not when it finishes.
        lastScanStartMs = now
        // Every listed device loses its seen-this-scan flag, so only devices reported again during
        // this scan get it back.
        state = state.copy(
            directScanning = true,
            directScanProgress = null,
            directDevices = state.directDevices.map { it.copy(directObservedThisScan = false) },
        )
        // The scanner receives the record callback, the finish callback and a progress lambda that
        // writes progress straight into state.
        val next = DirectLanScanner(context, DirectRecordCallback(this), ::finishDirectScan) { progress ->
            state = state.copy(directScanProgress = progress)
        }
        // scanner is assigned before start, so a cancel or stop arriving right away reaches this
        // scanner.
        scanner = next
        next.start()
    }

    fun cancelDirectDiscovery() {
        scanner?.cancelByUser()
    }

    private fun finishDirectScan(summary: String?, events: List<DirectScanEvent>, complete: Boolean) {
        // scanner is cleared first so the next startDirectDiscovery is not treated as overlapping
        // this one.
        scanner = null
        // A null summary ends the scan without a history record and leaves directScanMessage as it
        // was.
        val text = summary ?: return run { state = state.copy(directScanning = false, directScanProgress = null) }
        // The store returns the whole new history, or null when the write fails. On null the old
        // list stays and an error is shown.
        val history = store.appendDirectScanRun(DirectScanRun(System.currentTimeMillis(), text, events = events, eventTimelineComplete = complete))
        state = state.copy(
            directScanning = false,
            directScanProgress = null,
            directScanMessage = text,
            directScanHistory = history ?: state.directScanHistory,
            directScanHistoryCleanupWarning = store.directScanHistoryCleanupPending(),
        )
        if (history == null) showError("扫描记录未能写入安全存储。")
    }

    fun acceptDirectRecord(record: DirectDeviceRecord) {
        // Records are kept only in memory for this session. Control, grants and controllable all
        // depend on this map.
        directRecords[record.id] = record
        // lastSeen is in seconds as a Double, for example 1500 ms gives 1.5.
        val lastSeen = System.currentTimeMillis() / 1000.0
        val device = directDevice(record.id, record.name, record.category, record.ip, record.protocols.sorted(), record.hostName, record.manufacturer, record.model, record.detail, true, lastSeen)
        // The reported device moves to the front of the list, replacing any older entry with the
        // same id.
        state = state.copy(directDevices = listOf(device) + state.directDevices.filterNot { it.id == record.id })
        store.saveDirectObservation(record, lastSeen)
    }

    fun directRecord(deviceId: String): DirectDeviceRecord? = directRecords[deviceId]

    private fun directDevice(
        id: String, name: String, category: String, ip: String, protocols: List<String>, hostName: String?,
        manufacturer: String?, model: String?, detail: String, seen: Boolean, lastSeen: Double,
    ): Device {
        val metadata = store.directMetadata(id)
        val record = directRecords[id]
        // A grant counts only when this session holds a record and that record's authorizationKey
        // is among the stored grants. controllable additionally needs the record's
        // switchControlUrl.
        val granted = record != null && record.authorizationKey in store.directControlGrants()
        val previous = state.directDevices.firstOrNull { it.id == id }
        // A granted device keeps its previous control state unless that state was "unavailable",
        // in which case it becomes "authorized". Otherwise the state is "unavailable" and the
        // power reading is dropped.
        return Device(
            id = id, name = name, category = category, ip = ip,
            availability = if (seen) "online" else "unknown",
            protocols = protocols,
            controllable = record?.switchControlUrl != null,
            roomId = metadata?.roomId, detail = detail, directObservedThisScan = seen,
            manufacturer = manufacturer, model = model,
            displayName = metadata?.displayName, favorite = metadata?.favorite ?: false, notes = metadata?.notes.orEmpty(),
            hostName = hostName,
            controlAvailable = granted,
            controlState = if (granted) previous?.controlState?.takeIf { it != "unavailable" } ?: "authorized" else "unavailable",
            controlPower = if (granted) previous?.controlPower else null,
            controlAdapter = record?.switchServiceType,
            lastSeen = lastSeen,
        )
    }

    fun saveDirectMetadata(device: Device, displayName: String, favorite: Boolean, notes: String, roomId: String?) {
        // A blank display name is stored as null.
        val metadata = DirectDeviceMetadata(displayName.trim().ifBlank { null }, favorite, notes, roomId)
        // State changes only after the store write succeeds.
        if (!store.saveDirectMetadata(device.id, metadata)) return showError("无法保存设备信息到安全存储。")
        state = state.copy(directDevices = state.directDevices.map {
            if (it.id == device.id) it.copy(displayName = metadata.displayName, favorite = favorite, notes = notes, roomId = roomId) else it
        })
    }

    fun createDirectRoom(name: String) {
        // Each room gets a new random UUID as its id. Name validity is decided by the store.
        saveRooms(state.localRooms + DirectLocalRoom(UUID.randomUUID().toString(), name.trim()), emptyMap())
    }

    fun renameDirectRoom(id: String, name: String) {
        saveRooms(state.localRooms.map { if (it.id == id) it.copy(name = name.trim()) else it }, emptyMap())
    }

    fun deleteDirectRoom(id: String) {
        // Devices in the deleted room lose it in the same commit as the room list.
        val cleared = state.directDevices.filter { it.roomId == id }.associate {
            // Each device in the room keeps its name, favorite and notes, with the room set to
            // null.
            it.id to DirectDeviceMetadata(it.displayName, it.favorite, it.notes, null)
        }
        if (saveRooms(state.localRooms.filterNot { it.id == id }, cleared)) {
            // The devices' room fields are cleared in state only if the store accepted both the
            // list and the metadata.
            state = state.copy(directDevices = state.directDevices.map { if (it.roomId == id) it.copy(roomId = null) else it })
        }
    }

    private fun saveRooms(rooms: List<DirectLocalRoom>, updates: Map<String, DirectDeviceMetadata>): Boolean {
        // Any store failure shows the same message, which names the empty, duplicate and MAX_ROOMS
        // rules.
        if (!store.saveDirectRooms(rooms, updates)) {
            showError("房间名称不能为空或重复，最多 ${DirectRoomListCodec.MAX_ROOMS} 个。")
            return false
        }
        state = state.copy(localRooms = rooms)
        return true
    }

    fun isDirectControlGranted(device: Device): Boolean =
        directRecords[device.id]?.authorizationKey?.let { it in store.directControlGrants() } == true

    fun grantDirectControl(device: Device) {
        val record = directRecords[device.id] ?: return showError("请先重新扫描以确认此设备。")
        if (!store.grantDirectControl(record.authorizationKey)) return showError("无法保存控制授权。")
        // The device is rebuilt so controlAvailable and controlState follow the new grant.
        refreshDirectDevice(device.id)
    }

    fun revokeDirectControl(device: Device) {
        // Without a record this session, revoking does nothing and shows nothing.
        val record = directRecords[device.id] ?: return
        if (!store.revokeDirectControl(record.authorizationKey)) return showError("无法撤销控制授权。")
        refreshDirectDevice(device.id)
    }

    private fun refreshDirectDevice(id: String) {
        state = state.copy(directDevices = state.directDevices.map {
            // ip and lastSeen are nullable on Device, so "" and 0.0 fill the parameters that
            // directDevice requires.
            if (it.id == id) directDevice(it.id, it.name, it.category, it.ip.orEmpty(), it.protocols, it.hostName, it.manufacturer, it.model, it.detail, it.directObservedThisScan, it.lastSeen ?: 0.0) else it
        })
    }

    fun readDirectPower(device: Device) {
        val record = controlRecord(device) ?: return
        // controlRecord has already checked the grant. The device call itself runs on IO.
        viewModelScope.launch(Dispatchers.IO) { readDirectControl(record, device) }
    }

    fun switchDirectPower(device: Device, on: Boolean) {
        val record = controlRecord(device) ?: return
        viewModelScope.launch(Dispatchers.IO) { setDirectPower(record, on, device) }
    }

    private fun controlRecord(device: Device): DirectDeviceRecord? {
        // Both control calls stop here, with a message, when no grant applies.
        if (!isDirectControlGranted(device)) {
            showError("尚未授权本机控制此设备。")
            return null
        }
        return directRecords[device.id]
    }

    fun updateDirectControlState(deviceId: String, power: Boolean) {
        state = state.copy(directDevices = state.directDevices.map {
            // The power flag and the "on"/"off" state are set together for the matching id only.
            if (it.id == deviceId) it.copy(controlPower = power, controlState = if (power) "on" else "off") else it
        })
    }

    // ---- Scan history ----

    fun setDirectScanHistoryView(preferences: DirectScanHistoryViewPreferences) {
        // The view changes on screen first and is then written to the store.
        showDirectScanHistoryView(preferences)
        store.saveDirectScanHistoryViewPreferences(preferences)
    }

    fun resetDirectScanHistoryView() {
        store.resetDirectScanHistoryViewPreferences()
        // Nothing stored decodes to the defaults.
        showDirectScanHistoryView(DirectScanHistoryViewPreferencePolicy.decode(null, null, null, null, null))
    }

    private fun showDirectScanHistoryView(preferences: DirectScanHistoryViewPreferences) {
        state = state.copy(
            directScanHistoryFilter = preferences.filter,
            directScanHistoryNewestFirst = preferences.newestFirst,
            directScanProtocolFilter = preferences.protocolFilter,
            directScanTimelineFilter = preferences.timelineFilter,
            directScanQualityOrder = preferences.qualityOrder,
        )
    }

    fun retentionOption(): DirectScanHistoryRetentionOption = store.directScanHistoryRetentionOption()

    fun setDirectScanHistoryRetention(option: DirectScanHistoryRetentionOption) {
        // The option is stored before the history is read again.
        if (!store.saveDirectScanHistoryRetentionOption(option)) return showError("无法保存保留期限。")
        // Reading applies the new window at once.
        val history = store.directScanHistory()
        state = state.copy(
            directScanHistory = history,
            directScanHistoryRetentionDays = option.days,
            directScanHistoryCleanupWarning = store.directScanHistoryCleanupPending(),
            directScanHistoryDiscardedCount = store.directScanHistoryDiscardedCount(),
        )
    }

    fun deleteDirectScanRun(runId: String) {
        // The store returns the remaining history, or null on failure.
        val history = store.removeDirectScanRun(runId) ?: return showError("无法删除这条扫描记录。")
        state = state.copy(directScanHistory = history)
    }

    fun clearDirectScanHistory() {
        if (!store.clearDirectScanHistory()) return showError("无法清空扫描历史。")
        // The latest-scan message is cleared with the history, since it described a run that no
        // longer exists.
        state = state.copy(directScanHistory = emptyList(), directScanMessage = null)
    }

    fun mergeDirectScanHistoryBackup(runs: List<DirectScanRun>) {
        val merged = store.mergeDirectScanHistory(runs) ?: return showError("无法合并备份中的扫描记录。")
        // A successful merge clears the cleanup warning and the discarded count.
        state = state.copy(directScanHistory = merged, directScanHistoryCleanupWarning = false, directScanHistoryDiscardedCount = 0)
    }

    // ---- Update ----

    fun appendUpdateEvent(kind: UpdateEventKind, tag: String?): Pair<List<UpdateHistoryEntry>, Boolean> {
        // The history is read back even when the append failed. The Boolean tells callers whether
        // this entry was written.
        val written = store.appendUpdateHistory(UpdateHistoryEntry(kind, tag, System.currentTimeMillis()))
        return store.updateHistory() to written
    }

    /**
     * Each step from here to publishFailed hands this model to a helper and invokes it. Progress
     * and completion helpers also receive the control for the download they belong to.
     */
    suspend fun publishStarted(events: Pair<List<UpdateHistoryEntry>, Boolean>) = applyDownloadStartedState(this, events)

    fun fetchedProgress(control: UpdateDownloadControl): suspend (UpdateDownloadProgress) -> Unit {
        // One collector is made per download control and wrapped as a suspend lambda.
        val collector = HomeModelProgressCollector(this, control)
        return { collector(it) }
    }

    suspend fun publishFetched(control: UpdateDownloadControl, file: File) = HomeModelDownloadComplete(control, this, file)()

    suspend fun verifyDownload(file: File, candidate: UpdateCandidate): UpdateArtifactVerification =
        HomeModelVerification(this, file, candidate)()

    suspend fun publishVerified(verification: UpdateArtifactVerification, events: Pair<List<UpdateHistoryEntry>, Boolean>) =
        HomeModelVerified(this, verification, events)()

    suspend fun installRequest(verification: UpdateArtifactVerification): InstallRequestResult =
        HomeModelInstallRequest(this, verification)()

    suspend fun publishInstall(events: Pair<List<UpdateHistoryEntry>, Boolean>, message: String) =
        HomeModelInstallRequested(this, events, message)()

    suspend fun publishCancelled(events: Pair<List<UpdateHistoryEntry>, Boolean>) = HomeModelDownloadCancelled(this, events)()

    suspend fun publishFailed(events: Pair<List<UpdateHistoryEntry>, Boolean>, error: Exception) =
        HomeModelDownloadFailed(this, events, error)()

    private fun installedVersionName(): String? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()

    fun installedVersion(): AppVersion? = AppVersion.parse(installedVersionName())

    fun checkForUpdate() {
        // An unreadable installed version stops the check before busy is set.
        val installed = installedVersion() ?: return showError("无法读取已安装的版本号。")
        state = state.copy(updateBusy = true, updateMessage = null)
        viewModelScope.launch(Dispatchers.IO) { runUpdateCheck(this@HomeModel, installed) }
    }

    fun startUpdateDownload() {
        val candidate = state.updateCandidate ?: return
        // Only one download runs at a time. A second start while a control exists does nothing.
        if (updateDownloadControl != null) return
        val control = UpdateDownloadControl()
        updateDownloadControl = control
        // A file that was verified for this release is reused instead of fetched again.
        val existing = state.updateDownloadedPath?.takeIf { state.updateVerification != null }?.let(::File)?.takeIf { it.isFile }
        state = state.copy(
            updateOperation = "downloading",
            updateOperationCanCancel = true,
            updateProgress = null,
            updateRetryAvailable = false,
            updateMessage = if (existing != null) "正在重新核对已下载的 APK…" else "正在下载 ${candidate.tag}…",
        )
        // The existing file, which may be null, the candidate and this control go to the IO job
        // together.
        viewModelScope.launch(Dispatchers.IO) { downloadAndInstallUpdate(existing, candidate, control) }
    }

    fun cancelUpdateDownload() {
        // This only signals the control; the download job handles the cancellation.
        updateDownloadControl?.cancel()
    }

    fun clearUpdateHistory() {
        if (!store.clearUpdateHistory()) return showError("无法清除更新记录。")
        state = state.copy(updateHistory = emptyList())
    }

    // ---- Support report ----

    fun makeSupportReport(sections: Set<DeviceHealthSection>, format: SupportReportFormat) {
        // An empty section set is rejected before any device data is gathered.
        if (sections.isEmpty()) return showError("请至少选择一个报告部分。")
        val activity = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runtime = Runtime.getRuntime()
        val metrics = context.resources.displayMetrics
        // The effects preference is read from the same UI preferences file, under
        // "visual_effects".
        val preference = VisualEffectsPreference.fromStored(
            context.getSharedPreferences(MainActivity.UI_PREFERENCES, Context.MODE_PRIVATE).getString("visual_effects", null),
        )
        // Heap sizes are in MiB, dividing bytes by 1_048_576. Used heap is total minus free
        // memory.
        val maxHeap = (runtime.maxMemory() / 1_048_576).toInt()
        // The last direct scan is the run with the largest completedAtMs, or null when the history
        // is empty.
        val snapshot = DeviceHealthSnapshot(
            appVersion = diagnosticReleaseTag(installedVersionName()),
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            displayWidthPx = metrics.widthPixels,
            displayHeightPx = metrics.heightPixels,
            densityDpi = metrics.densityDpi,
            memoryClassMiB = activity.memoryClass,
            lowRamDevice = activity.isLowRamDevice,
            maxHeapMiB = maxHeap,
            usedHeapMiB = ((runtime.totalMemory() - runtime.freeMemory()) / 1_048_576).toInt(),
            effectsPreference = preference,
            effectsReduced = VisualEffectsPolicy.shouldReduce(preference, activity.isLowRamDevice, activity.memoryClass, maxHeap),
            serverConnected = state.server != null && state.paired,
            localNetworkTransport = lanTransport,
            lastDirectScan = state.directScanHistory.maxByOrNull { it.completedAtMs },
        )
        val report = DeviceHealthReport.render(snapshot, sections, format)
        val now = System.currentTimeMillis()
        // A failed save shows an error, but the report is still kept in state.
        if (!store.saveSupportDraft(report, sections, format, now)) showError("报告未能保存为草稿（安全存储不可用）。")
        // When the store cannot return the draft, one is built in memory, with both times set to
        // now.
        state = state.copy(supportDraft = store.supportDraft(now) ?: SupportReportDraft(report, sections, now, now, format))
    }

    fun clearSupportDraft() {
        store.clearSupportDraft()
        state = state.copy(supportDraft = null)
    }

    override fun onCleared() {
        // Discovery, any running scan and any update download are stopped before the model is
        // cleared.
        setDiscovery(false)
        scanner?.stopBecauseBackgrounded()
        updateDownloadControl?.cancel()
        super.onCleared()
    }
}

/**
 * Every element must be an object; getJSONObject throws on any other type.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

/**
 * A missing key or a JSON null gives null, where optString would give an empty string.
 */
private fun JSONObject.optStringOrNull(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null
