/*
 * Stands in for the home server (a server that commands other machines, so it is not rebuilt
 * here): a small HTTPS server on 127.0.0.1 with a self-signed certificate made at start. It keeps
 * a home (devices, rooms, members, automations and their runs, device history) in memory, answers
 * what HomeModel asks for, applies edits, and announces itself to the app through NsdAnnouncer as
 * mDNS service "_lanrovel._tcp" with TXT "fingerprint".
 *
 * API (JSON; "Authorization: Bearer <token>" on all but pairing, 401 without a valid token; a POST
 * with "X-HTTP-Method-Override: PATCH" counts as PATCH, as HomeModel.request sends it):
 *   POST  /api/pair {"code","client_name"}          -> {"token","role"}; wrong code 403
 *   GET   /api/devices                              -> {"devices":[...]}
 *   PATCH /api/devices/{id} {"display_name","favorite","notes","room_id"} -> {"device":{...}}
 *   GET   /api/devices/{id}/history                 -> {"events":[{"type","from","to","occurred_at"}]}
 *   GET   /api/rooms                                -> {"rooms":[{"id","name","count"}]}
 *   GET   /api/members                              -> {"members":[...],"current_role"}
 *   GET   /api/automations                          -> {"automations":[...],"runs":{id:[...]}}
 *   GET   /api/network                              -> {"online","total","diagnostics"}
 *   POST  /api/assistant {"question"}               -> {"answer","message","draft"}
 *   POST  /api/automations {draft}                  -> {"automation":{...}}
 * Edits (PATCH, POST /api/automations) need an "owner" or "admin" token; others get 403.
 */
package com.lanrovel.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Starts at once on 127.0.0.1 with a free port. [pairingRole] is the member role whose client a
 * successful pairing becomes (the first member with that role in [home]). Under Robolectric,
 * create it in the test or in @Before, once the sandbox has put Conscrypt first: the TLS engine
 * is picked then (see StubIdentity.serverContext).
 */
class HomeServerStub @JvmOverloads constructor(
    val home: Home = Home.sample(),
    val pairingRole: String = "owner",
) : Closeable {

    data class Device(
        val id: String,
        val name: String,
        val category: String,
        val ip: String?,
        val online: Boolean,
        val protocols: List<String>,
        val controllable: Boolean,
        val roomId: String?,
        val detail: String,
        val lastSeen: Double,
        val displayName: String? = null,
        val favorite: Boolean = false,
        val notes: String = "",
        val manufacturer: String? = null,
        val model: String? = null,
        val hostName: String? = null,
    ) {
        /** The name people see: the edited one when set. */
        val label: String get() = displayName ?: name
    }

    data class Room(val id: String, val name: String)
    data class Member(val id: String, val name: String, val role: String, val clients: Int)
    data class Action(val deviceId: String, val power: Boolean)
    data class Automation(
        val id: String,
        val name: String,
        val enabled: Boolean,
        val trigger: String,
        val condition: String?,
        val lastAttemptCount: Int,
        val actions: List<Action>,
    )
    data class Run(val id: Int, val triggerKey: String, val status: String, val error: String?)
    data class Event(val type: String, val from: String?, val to: String, val occurredAt: Double)

    /** The server's data; every list is replaced whole under the server's lock, so reads see a consistent list. */
    class Home(
        devices: List<Device>,
        rooms: List<Room>,
        members: List<Member>,
        automations: List<Automation> = emptyList(),
        runs: Map<String, List<Run>> = emptyMap(),
        history: Map<String, List<Event>> = emptyMap(),
    ) {
        @Volatile var devices = devices
            internal set
        @Volatile var rooms = rooms
            internal set
        @Volatile var members = members
            internal set
        @Volatile var automations = automations
            internal set
        @Volatile var runs = runs
            internal set
        @Volatile var history = history
            internal set

        companion object {
            /** A small home: four devices in three rooms (one offline, one unassigned), three members, one automation with two runs. */
            @JvmStatic
            fun sample(nowSeconds: Double = System.currentTimeMillis() / 1000.0): Home = Home(
                devices = listOf(
                    Device("dev-light", "客厅吸顶灯", "light", "10.213.0.21", true, listOf("Wi-Fi", "HTTP"), true, "room-living",
                        "调光灯，固件 2.1", nowSeconds - 20, favorite = true, manufacturer = "Lumi", model = "CL-200", hostName = "ceiling-light.local"),
                    Device("dev-tv", "客厅电视", "tv", "10.213.0.22", true, listOf("UPnP", "mDNS"), false, "room-living",
                        "DLNA 媒体渲染器", nowSeconds - 45, manufacturer = "Vistek", model = "TV-55", hostName = "living-tv.local"),
                    Device("dev-printer", "书房打印机", "printer", "10.213.0.23", false, listOf("IPP", "mDNS"), false, "room-study",
                        "彩色喷墨打印机", nowSeconds - 7200, notes = "墨盒上月更换", manufacturer = "Inkwell", model = "IW-3", hostName = "printer.local"),
                    Device("dev-nas", "家庭存储", "nas", "10.213.0.24", true, listOf("SMB", "mDNS"), false, null,
                        "两盘位 NAS", nowSeconds - 5, manufacturer = "Storix", model = "S2"),
                ),
                rooms = listOf(Room("room-living", "客厅"), Room("room-study", "书房"), Room("room-bedroom", "卧室")),
                members = listOf(
                    Member("member-owner", "王明", "owner", 1),
                    Member("member-family", "李华", "member", 1),
                    Member("member-guest", "访客", "viewer", 0),
                ),
                automations = listOf(
                    Automation("auto-evening", "傍晚开灯", true, "每天 18:30", "有人在家", 2, listOf(Action("dev-light", true))),
                ),
                runs = mapOf(
                    "auto-evening" to listOf(
                        Run(2, "daily-18:30", "succeeded", null),
                        Run(1, "daily-18:30", "failed", "设备未响应"),
                    ),
                ),
            )
        }
    }

    val pairingCode: String = "%06d".format(SecureRandom().nextInt(1_000_000))
    private val identity = StubIdentity.create("Gather Home stand-in", listOf("localhost"), listOf("127.0.0.1"))
    val fingerprint: String = identity.fingerprint
    private val tokens = ConcurrentHashMap<String, String>() // token -> member id
    private val lock = Any()
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "home-server-stub").apply { isDaemon = true } }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(identity.serverContext())
        createContext("/") { exchange -> exchange.use { handle(it) } }
        executor = this@HomeServerStub.executor
        start()
    }
    val port: Int = server.address.port

    init {
        require(home.members.any { it.role == pairingRole }) { "no member with role $pairingRole" }
    }

    /**
     * Hands this server's mDNS announcement to the app's NSD discovery listeners (see NsdAnnouncer);
     * returns how many were reached.
     */
    @JvmOverloads
    fun announce(
        serviceName: String = "Gather Home 家庭服务器",
        context: Context = RuntimeEnvironment.getApplication(),
    ): Int = NsdAnnouncer.announce(
        serviceName, SERVICE_TYPE, "127.0.0.1", port,
        mapOf("fingerprint" to fingerprint), hostName = "localhost", context = context,
    )

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class Reply(val status: Int, val body: JSONObject)

    private fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message))

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (bad: org.json.JSONException) {
            error(400, "请求内容无效：${bad.message}")
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Reply {
        val override = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")
        val method = if (exchange.requestMethod == "POST" && override != null) override.uppercase() else exchange.requestMethod
        val parts = exchange.requestURI.path.trim('/').split('/')
        val body = { exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject) }
        if (method == "POST" && parts == listOf("api", "pair")) return pair(body())
        val member = exchange.requestHeaders.getFirst("Authorization")
            ?.removePrefix("Bearer ")?.trim()
            ?.let(tokens::get)
            ?.let { id -> home.members.firstOrNull { it.id == id } }
            ?: return error(401, "未授权，请重新配对")
        return synchronized(lock) {
            when {
                method == "GET" && parts == listOf("api", "devices") ->
                    Reply(200, JSONObject().put("devices", JSONArray(home.devices.map(::deviceJson))))
                method == "PATCH" && parts.size == 3 && parts.take(2) == listOf("api", "devices") ->
                    editDevice(member, parts[2], body())
                method == "GET" && parts.size == 4 && parts.take(2) == listOf("api", "devices") && parts[3] == "history" ->
                    history(parts[2])
                method == "GET" && parts == listOf("api", "rooms") -> Reply(200, JSONObject().put("rooms", JSONArray(home.rooms.map { room ->
                    JSONObject().put("id", room.id).put("name", room.name).put("count", home.devices.count { it.roomId == room.id })
                })))
                method == "GET" && parts == listOf("api", "members") -> Reply(200, JSONObject()
                    .put("members", JSONArray(home.members.map {
                        JSONObject().put("id", it.id).put("name", it.name).put("role", it.role).put("clients", it.clients)
                    }))
                    .put("current_role", member.role))
                method == "GET" && parts == listOf("api", "automations") -> Reply(200, JSONObject()
                    .put("automations", JSONArray(home.automations.map(::automationJson)))
                    .put("runs", JSONObject().apply {
                        home.automations.forEach { automation ->
                            put(automation.id, JSONArray(home.runs[automation.id].orEmpty().map {
                                JSONObject().put("id", it.id).put("trigger_key", it.triggerKey).put("status", it.status).put("error", it.error ?: JSONObject.NULL)
                            }))
                        }
                    }))
                method == "POST" && parts == listOf("api", "automations") -> addAutomation(member, body())
                method == "GET" && parts == listOf("api", "network") -> network()
                method == "POST" && parts == listOf("api", "assistant") -> assistant(body().optString("question"))
                else -> error(404, "未找到 ${exchange.requestMethod} ${exchange.requestURI.path}")
            }
        }
    }

    private fun pair(body: JSONObject): Reply {
        if (body.optString("code").trim() != pairingCode) return error(403, "配对码无效")
        val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        synchronized(lock) {
            val member = home.members.first { it.role == pairingRole }
            home.members = home.members.map { if (it.id == member.id) it.copy(clients = it.clients + 1) else it }
            tokens[token] = member.id
        }
        return Reply(200, JSONObject().put("token", token).put("role", pairingRole))
    }

    private fun canEdit(member: Member) = member.role == "owner" || member.role == "admin"

    private fun editDevice(member: Member, id: String, body: JSONObject): Reply {
        val device = home.devices.firstOrNull { it.id == id } ?: return error(404, "设备不存在")
        if (!canEdit(member)) return error(403, "当前角色无权修改设备")
        var next = device
        if (body.has("display_name")) {
            next = next.copy(displayName = if (body.isNull("display_name")) null else body.getString("display_name").trim().ifBlank { null })
        }
        if (body.has("favorite")) next = next.copy(favorite = body.getBoolean("favorite"))
        if (body.has("notes")) next = next.copy(notes = body.optString("notes"))
        if (body.has("room_id")) {
            val roomId = if (body.isNull("room_id")) null else body.getString("room_id")
            if (roomId != null && home.rooms.none { it.id == roomId }) return error(400, "房间不存在")
            next = next.copy(roomId = roomId)
        }
        val now = System.currentTimeMillis() / 1000.0
        // One event per changed field; a cleared value is recorded as "" because "to" is required.
        val events = listOfNotNull(
            Event("display_name", device.displayName, next.displayName.orEmpty(), now).takeIf { device.displayName != next.displayName },
            Event("favorite", device.favorite.toString(), next.favorite.toString(), now).takeIf { device.favorite != next.favorite },
            Event("notes", device.notes, next.notes, now).takeIf { device.notes != next.notes },
            Event("room_id", device.roomId, next.roomId.orEmpty(), now).takeIf { device.roomId != next.roomId },
        )
        home.devices = home.devices.map { if (it.id == id) next else it }
        if (events.isNotEmpty()) home.history = home.history + (id to home.history[id].orEmpty() + events)
        return Reply(200, JSONObject().put("device", deviceJson(next)))
    }

    private fun history(id: String): Reply {
        if (home.devices.none { it.id == id }) return error(404, "设备不存在")
        return Reply(200, JSONObject().put("events", JSONArray(home.history[id].orEmpty().map {
            JSONObject().put("type", it.type).put("from", it.from ?: JSONObject.NULL).put("to", it.to).put("occurred_at", it.occurredAt)
        })))
    }

    private fun addAutomation(member: Member, draft: JSONObject): Reply {
        if (!canEdit(member)) return error(403, "当前角色无权创建自动化")
        val name = draft.optString("name").trim().ifBlank { return error(400, "自动化缺少名称") }
        val list = draft.optJSONArray("actions") ?: return error(400, "自动化缺少动作")
        val actions = (0 until list.length()).map { list.getJSONObject(it) }.map {
            val deviceId = it.getString("device_id")
            if (home.devices.none { device -> device.id == deviceId }) return error(400, "设备不存在：$deviceId")
            Action(deviceId, it.getBoolean("power"))
        }
        if (actions.isEmpty()) return error(400, "自动化缺少动作")
        val number = (home.automations.mapNotNull { it.id.removePrefix("auto-").toIntOrNull() }.maxOrNull() ?: 0) + 1
        val automation = Automation(
            id = "auto-$number",
            name = name,
            enabled = true,
            trigger = draft.optString("trigger").trim().ifBlank { "手动" },
            condition = if (draft.has("condition") && !draft.isNull("condition")) draft.getString("condition") else null,
            lastAttemptCount = 0,
            actions = actions,
        )
        home.automations = home.automations + automation
        home.runs = home.runs + (automation.id to emptyList())
        return Reply(200, JSONObject().put("automation", automationJson(automation)))
    }

    private fun roomName(id: String?) = home.rooms.firstOrNull { it.id == id }?.name

    private fun network(): Reply {
        val devices = home.devices
        val now = System.currentTimeMillis() / 1000.0
        val offline = devices.filterNot { it.online }
        val unassigned = devices.filter { roomName(it.roomId) == null }
        val text = buildString {
            append("共 ${devices.size} 台设备，${devices.size - offline.size} 台在线")
            if (offline.isEmpty()) {
                append("，全部在线。")
            } else {
                append("；离线：")
                append(offline.joinToString("、") { "${it.label}（${ago(now - it.lastSeen)}前最后在线）" })
                append("。")
            }
            if (unassigned.isNotEmpty()) append("未分配房间：${unassigned.joinToString("、") { it.label }}。")
        }
        return Reply(200, JSONObject().put("online", devices.size - offline.size).put("total", devices.size).put("diagnostics", text))
    }

    private fun ago(seconds: Double): String = when {
        seconds < 60 -> "${seconds.toInt().coerceAtLeast(0)} 秒"
        seconds < 3600 -> "${(seconds / 60).toInt()} 分钟"
        seconds < 86400 -> "${(seconds / 3600).toInt()} 小时"
        else -> "${(seconds / 86400).toInt()} 天"
    }

    private fun assistant(question: String): Reply {
        val q = question.trim()
        if (q.isEmpty()) return error(400, "问题为空")
        val devices = home.devices
        // Devices named in the question; failing that, the devices of the rooms it names.
        val named = devices.filter { q.contains(it.label) || q.contains(it.name) }
        val matched = named.ifEmpty {
            val rooms = home.rooms.filter { q.contains(it.name) }.map { it.id }
            devices.filter { it.roomId in rooms }
        }
        val power = when {
            listOf("打开", "开启").any(q::contains) -> true
            listOf("关闭", "关掉").any(q::contains) -> false
            else -> null
        }
        val state = { d: Device -> "${d.label}（${roomName(d.roomId) ?: "未分配房间"}）${if (d.online) "在线" else "离线"}" }
        val answer = when {
            matched.isNotEmpty() -> matched.joinToString("；", postfix = "。", transform = state)
            "离线" in q -> devices.filterNot { it.online }.let { list ->
                if (list.isEmpty()) "所有 ${devices.size} 台设备都在线。" else "离线设备：" + list.joinToString("；", postfix = "。", transform = state)
            }
            else -> "家里共有 ${devices.size} 台设备，${devices.count { it.online }} 台在线，分布在 ${home.rooms.size} 个房间。"
        }
        var message: String? = null
        var draft: JSONObject? = null
        if (power != null) {
            val targets = matched.filter { it.controllable }
            when {
                matched.isEmpty() -> message = "没有找到问题里提到的设备，未生成自动化。"
                targets.isEmpty() -> message = "${matched.joinToString("、") { it.label }}不支持远程控制，未生成自动化。"
                else -> {
                    val trigger = dailyTime(q)?.let { "每天 $it" } ?: "手动"
                    draft = JSONObject()
                        .put("name", (if (power) "打开" else "关闭") + targets.joinToString("、") { it.label })
                        .put("trigger", trigger)
                        .put("actions", JSONArray(targets.map { JSONObject().put("device_id", it.id).put("power", power) }))
                    message = "已生成自动化草稿，确认后创建。"
                }
            }
        }
        return Reply(200, JSONObject()
            .put("answer", answer)
            .put("message", message ?: JSONObject.NULL)
            .put("draft", draft ?: JSONObject.NULL))
    }

    /** "7点半", "晚上7点", "19:30" in a question as "HH:MM"; null when it names no valid time. */
    private fun dailyTime(q: String): String? {
        val match = Regex("""(\d{1,2})\s*(?:[:：]\s*(\d{1,2})|点\s*(半|\d{1,2})?)""").find(q) ?: return null
        var hour = match.groupValues[1].toInt()
        val minute = when (val text = match.groupValues[2].ifEmpty { match.groupValues[3] }) {
            "" -> 0
            "半" -> 30
            else -> text.toInt()
        }
        if (hour < 12 && listOf("下午", "傍晚", "晚上").any(q::contains)) hour += 12
        return if (hour in 0..23 && minute in 0..59) "%02d:%02d".format(hour, minute) else null
    }

    private fun deviceJson(d: Device): JSONObject = JSONObject()
        .put("id", d.id)
        .put("name", d.name)
        .put("display_name", d.displayName ?: JSONObject.NULL)
        .put("category", d.category)
        .put("ip", d.ip ?: JSONObject.NULL)
        .put("availability", if (d.online) "online" else "offline")
        .put("protocols", JSONArray(d.protocols))
        .put("controllable", d.controllable)
        .put("room_id", d.roomId ?: JSONObject.NULL)
        .put("detail", d.detail)
        .put("favorite", d.favorite)
        .put("notes", d.notes)
        .put("manufacturer", d.manufacturer ?: JSONObject.NULL)
        .put("model", d.model ?: JSONObject.NULL)
        .put("host_name", d.hostName ?: JSONObject.NULL)
        .put("last_seen", d.lastSeen)

    private fun automationJson(a: Automation): JSONObject = JSONObject()
        .put("id", a.id)
        .put("name", a.name)
        .put("enabled", a.enabled)
        .put("trigger", a.trigger)
        .put("condition", a.condition ?: JSONObject.NULL)
        .put("last_attempt_count", a.lastAttemptCount)
        .put("actions", JSONArray(a.actions.map { JSONObject().put("device_id", it.deviceId).put("power", it.power) }))

    companion object {
        const val SERVICE_TYPE = "_lanrovel._tcp"
    }
}

/** Starts the home server stand-in alone and prints where it is; stops on end of input or when killed. */
fun main() {
    val server = HomeServerStub()
    println("port=${server.port}")
    println("fingerprint=${server.fingerprint}")
    println("pairing_code=${server.pairingCode}")
    System.out.flush()
    // Blocks until stdin closes (Ctrl-D) so the server keeps running meanwhile.
    while (System.`in`.read() >= 0) Unit
    server.close()
}
