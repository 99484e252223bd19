/*
 * Stands in for a LAN device with a UPnP SwitchPower service (a smart plug), for direct mode's
 * scan and control. It must sit on a private address, so it runs inside the network namespace
 * that lan-device.sh makes (10.213.0.2 behind the veth lanrovel0 / 10.213.0.1 on this machine);
 * nothing it sends leaves this machine.
 *
 * What the app does, read from DirectLanScanner, DirectProtocol and DirectUpnpControl: it sends
 * "M-SEARCH * HTTP/1.1" with "ST: ssdp:all" to 239.255.255.250:1900 and reads unicast replies
 * ("HTTP/1.1 200 OK" with LOCATION, ST, USN, SERVER; LOCATION must be http on the replying IP);
 * GETs the description and reads device/friendlyName, manufacturer, modelName, deviceType and the
 * service whose serviceType is urn:schemas-upnp-org:service:SwitchPower:1 with its controlURL
 * (same host); POSTs SOAP GetStatus (reads ResultStatus "1"/"0") and SetTarget with
 * NewTargetValue 1/0, then GetStatus again.
 *
 * The device process (main below) answers all of that from its own power state, serves it at
 * GET /state ("on"/"off") and prints "POWER on|off" at each change. [LanDeviceStub.startInNamespace]
 * starts it from a test and hands back a handle.
 */
package com.lanrovel.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess
import org.w3c.dom.Element

/** A handle on a device process running in the namespace; see [startInNamespace]. */
class LanDeviceStub private constructor(
    private val process: Process,
    /** Where the device's HTTP server is, e.g. 10.213.0.2 and its port. */
    val address: String,
    val port: Int,
    val friendlyName: String,
    private val ownsNamespace: Boolean,
    private val script: File,
) : Closeable {

    /** The device description URL the SSDP replies name. */
    val location: String get() = "http://$address:$port$DESCRIPTION_PATH"

    /** The device's power as it holds it now (asked over HTTP at GET /state). */
    val power: Boolean
        get() {
            val connection = URL("http://$address:$port$STATE_PATH").openConnection() as HttpURLConnection
            return try {
                connection.connectTimeout = 2000
                connection.readTimeout = 2000
                connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8).trim() } == "on"
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Hands an mDNS announcement of this device (service [serviceType] at its address and port,
     * host name [hostName]) to the app's scan listeners; see NsdAnnouncer. Returns listeners reached.
     */
    @JvmOverloads
    fun announce(
        serviceType: String = "_http._tcp",
        hostName: String = "smart-plug.local",
        context: Context = RuntimeEnvironment.getApplication(),
    ): Int = NsdAnnouncer.announce(friendlyName, serviceType, address, port, hostName = hostName, context = context)

    /** Ends the device process, and takes the namespace down if [startInNamespace] brought it up. */
    fun stop() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        if (ownsNamespace) runScript(script, "down")
    }

    override fun close() = stop()

    companion object {
        const val NAMESPACE = "lanrovel-lan"
        const val DEVICE_ADDRESS = "10.213.0.2"
        const val DEVICE_INTERFACE = "lanrovel1"
        const val DEFAULT_NAME = "客厅智能插座"
        const val DESCRIPTION_PATH = "/description.xml"
        const val CONTROL_PATH = "/upnp/control/SwitchPower1"
        const val STATE_PATH = "/state"

        /**
         * Brings the namespace up with [script] (`lan-device.sh up`, a no-op when it is up) and runs
         * the device in it: `ip netns exec lanrovel-lan <java> -cp <classpath>
         * com.lanrovel.stubs.LanDeviceStubKt --name <name> --power on|off --watch-stdin yes`. Waits
         * until the device reports ready. Needs root.
         */
        @JvmStatic
        @JvmOverloads
        fun startInNamespace(
            classpath: String = System.getProperty("java.class.path"),
            name: String = DEFAULT_NAME,
            power: Boolean = false,
            script: File = File("stubs/lan-device.sh"),
        ): LanDeviceStub {
            val wasUp = namespaceExists()
            if (!wasUp) runScript(script, "up")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(
                "ip", "netns", "exec", NAMESPACE, java, "-cp", classpath, "com.lanrovel.stubs.LanDeviceStubKt",
                "--name", name, "--power", if (power) "on" else "off", "--watch-stdin", "yes",
            ).redirectErrorStream(true).start()
            val lines = LinkedBlockingQueue<String>()
            Thread({
                process.inputStream.bufferedReader().forEachLine { line ->
                    lines.put(line)
                    println("[lan-device] $line")
                }
                lines.put(EOF)
            }, "lan-device-output").apply { isDaemon = true }.start()
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
            while (true) {
                val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                if (line == null || line == EOF) {
                    process.destroyForcibly()
                    if (!wasUp) runScript(script, "down")
                    error("LAN device did not start: ${line ?: "timed out"}")
                }
                val ready = Regex("""^READY http://([0-9.]+):(\d+)/""").find(line) ?: continue
                return LanDeviceStub(process, ready.groupValues[1], ready.groupValues[2].toInt(), name, !wasUp, script)
            }
        }

        private const val EOF = "\u0000EOF"

        private fun namespaceExists(): Boolean =
            ProcessBuilder("ip", "netns", "list").start().let { p ->
                p.inputStream.bufferedReader().readText().also { p.waitFor() }
            }.lineSequence().any { it.substringBefore(' ') == NAMESPACE }

        private fun runScript(script: File, command: String) {
            val process = ProcessBuilder("bash", script.path, command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "lan-device.sh $command failed: $output" }
        }
    }
}

/** The device itself: SSDP responder, description, SwitchPower control and its power state. */
private class SwitchPowerDevice(private val address: InetAddress, private val name: String, initialPower: Boolean) {
    @Volatile private var power = initialPower
    private val udn = "uuid:" + UUID.nameUUIDFromBytes("lanrovel-stub-plug|$name".toByteArray())
    private val http = HttpServer.create(InetSocketAddress(address, 0), 0)
    private val port get() = http.address.port
    private val location get() = "http://${address.hostAddress}:$port${LanDeviceStub.DESCRIPTION_PATH}"

    fun start(interfaceName: String) {
        http.createContext("/") { exchange -> exchange.use(::handleHttp) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        val group = InetSocketAddress(InetAddress.getByName(SSDP_GROUP), SSDP_PORT)
        val socket = MulticastSocket(SSDP_PORT)
        socket.joinGroup(group, NetworkInterface.getByName(interfaceName) ?: error("no interface $interfaceName"))
        Thread({ serveSsdp(socket) }, "ssdp").apply { isDaemon = true }.start()
        println("READY $location")
        System.out.flush()
    }

    private fun serveSsdp(socket: MulticastSocket) {
        val buffer = ByteArray(8192)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val text = String(packet.data, packet.offset, packet.length, Charsets.US_ASCII)
            val lines = text.replace("\r", "").split('\n')
            if (!lines.first().startsWith("M-SEARCH * HTTP/1.1")) continue
            val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            if (headers["man"] != "\"ssdp:discover\"") continue
            val targets = when (val st = headers["st"].orEmpty()) {
                "ssdp:all" -> listOf("upnp:rootdevice", udn, DEVICE_TYPE, SERVICE_TYPE)
                "upnp:rootdevice", udn, DEVICE_TYPE, SERVICE_TYPE -> listOf(st)
                else -> emptyList()
            }
            // A device waits a random part of MX before answering; kept short here.
            Thread.sleep((0L..200L).random())
            for (target in targets) {
                val usn = if (target == udn) udn else "$udn::$target"
                val reply = "HTTP/1.1 200 OK\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "EXT:\r\n" +
                    "LOCATION: $location\r\n" +
                    "SERVER: LanroVelStub/1.0 UPnP/1.0 SmartPlug/1.0\r\n" +
                    "ST: $target\r\n" +
                    "USN: $usn\r\n\r\n"
                val bytes = reply.toByteArray(Charsets.US_ASCII)
                socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            }
        }
    }

    private fun handleHttp(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == LanDeviceStub.DESCRIPTION_PATH -> send(exchange, 200, description(), XML)
            exchange.requestMethod == "GET" && path == LanDeviceStub.STATE_PATH -> send(exchange, 200, if (power) "on\n" else "off\n", "text/plain")
            exchange.requestMethod == "POST" && path == LanDeviceStub.CONTROL_PATH -> control(exchange)
            else -> send(exchange, 404, "not found\n", "text/plain")
        }
    }

    private fun control(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val action = runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(body))
            val soapBody = document.getElementsByTagNameNS(SOAP_NS, "Body").item(0) as Element
            generateSequence(soapBody.firstChild) { it.nextSibling }.filterIsInstance<Element>().first()
        }.getOrNull() ?: return fault(exchange, 401, "Invalid Action")
        if (action.namespaceURI != SERVICE_TYPE) return fault(exchange, 401, "Invalid Action")
        when (action.localName) {
            "GetStatus" -> respond(exchange, "GetStatus", "<ResultStatus>${if (power) 1 else 0}</ResultStatus>")
            "GetTarget" -> respond(exchange, "GetTarget", "<RetTargetValue>${if (power) 1 else 0}</RetTargetValue>")
            "SetTarget" -> {
                val argument = generateSequence(action.firstChild) { it.nextSibling }.filterIsInstance<Element>()
                    .firstOrNull { (it.localName ?: it.nodeName).equals("NewTargetValue", ignoreCase = true) }
                val value = when (argument?.textContent?.trim()) {
                    "1", "true", "on" -> true
                    "0", "false", "off" -> false
                    else -> return fault(exchange, 402, "Invalid Args")
                }
                if (value != power) {
                    power = value
                    println("POWER ${if (value) "on" else "off"}")
                    System.out.flush()
                }
                respond(exchange, "SetTarget", "")
            }
            else -> fault(exchange, 401, "Invalid Action")
        }
    }

    private fun respond(exchange: HttpExchange, action: String, content: String) = send(
        exchange, 200,
        """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="$SOAP_NS" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>""" +
            """<u:${action}Response xmlns:u="$SERVICE_TYPE">$content</u:${action}Response></s:Body></s:Envelope>""",
        XML,
    )

    private fun fault(exchange: HttpExchange, code: Int, description: String) = send(
        exchange, 500,
        """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="$SOAP_NS" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><s:Fault>""" +
            """<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>""" +
            """<UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>$code</errorCode>""" +
            """<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>""",
        XML,
    )

    private fun description(): String =
        """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>$DEVICE_TYPE</deviceType>
    <friendlyName>${escape(name)}</friendlyName>
    <manufacturer>LanroVel Stub Works</manufacturer>
    <modelName>SP-1</modelName>
    <UDN>$udn</UDN>
    <serviceList>
      <service>
        <serviceType>$SERVICE_TYPE</serviceType>
        <serviceId>urn:upnp-org:serviceId:SwitchPower</serviceId>
        <controlURL>${LanDeviceStub.CONTROL_PATH}</controlURL>
      </service>
    </serviceList>
  </device>
</root>
"""

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val SSDP_GROUP = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:BinaryLight:1"
        const val SERVICE_TYPE = "urn:schemas-upnp-org:service:SwitchPower:1"
        const val SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
        const val XML = "text/xml; charset=\"utf-8\""
    }
}

/**
 * Runs the device; meant for `ip netns exec lanrovel-lan java -cp <test classpath>
 * com.lanrovel.stubs.LanDeviceStubKt [--name N] [--power on|off] [--address A] [--interface I]`.
 * Prints "READY <description URL>", then "POWER on|off" at each change; runs until killed, or,
 * with `--watch-stdin yes`, until its stdin closes (so it ends with the test JVM that started it).
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val device = SwitchPowerDevice(
        InetAddress.getByName(options["address"] ?: LanDeviceStub.DEVICE_ADDRESS),
        options["name"] ?: LanDeviceStub.DEFAULT_NAME,
        options["power"] == "on",
    )
    device.start(options["interface"] ?: LanDeviceStub.DEVICE_INTERFACE)
    if (options["watch-stdin"] == "yes") {
        while (System.`in`.read() >= 0) Unit
        exitProcess(0)
    }
    Thread.currentThread().join()
}
