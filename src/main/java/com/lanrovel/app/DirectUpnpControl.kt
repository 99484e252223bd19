/*
 * Reads and switches the power state of a LAN device through the UPnP SwitchPower SOAP service.
 * Both public calls go through request, which checks the record's capability, private address and
 * control URL before posting a SOAP envelope. The reply then goes to parseBooleanState. Any
 * rejected check, non-2xx status, or oversized or unparseable reply ends in an exception rather
 * than a default value.
 */
package com.lanrovel.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

object DirectUpnpControl {
    fun readState(target: DirectDeviceRecord): Boolean =
        parseBooleanState(request(target, "GetStatus", null))

    /**
     * The SetTarget reply is discarded, and the result is the state read back by a second
     * GetStatus request, so it reports what the device holds afterwards.
     */
    fun setPower(target: DirectDeviceRecord, enabled: Boolean): Boolean {
        request(target, "SetTarget", enabled)
        return readState(target)
    }

    private fun request(
        target: DirectDeviceRecord,
        action: String,
        value: Boolean?,
    ): String {
        // Requires a non-blank control URL and exactly the SwitchPower:1 service type; anything
        // else is refused before any network use.
        val controlUrl = target.switchControlUrl
            ?.takeIf {
                target.switchServiceType == SWITCH_POWER_V1 &&
                    it.isNotBlank()
            }
            ?: throw IllegalArgumentException("unsupported_control_capability")
        if (!DirectProtocol.isPrivateAddress(target.ip)) {
            throw IllegalArgumentException("device_not_on_private_lan")
        }
        // Only plain HTTP to the device's own address, without credentials, is accepted
        val endpoint = URI(controlUrl)
        // The host must equal target.ip as a string, so a URL that names the device by host name
        // is refused.
        if (!endpoint.scheme.equals("http", ignoreCase = true) ||
            endpoint.host != target.ip ||
            endpoint.userInfo != null
        ) {
            throw IllegalArgumentException("unsafe_control_endpoint")
        }
        // Only SetTarget passes a value, with true sent as 1 and false as 0; GetStatus sends an
        // empty action element.
        val argument = value?.let { "<NewTargetValue>${if (it) 1 else 0}</NewTargetValue>" }.orEmpty()
        val soap = """<?xml version="1.0" encoding="utf-8"?>""" +
            """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """ +
            """s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>""" +
            """<u:$action xmlns:u="$SWITCH_POWER_V1">$argument</u:$action>""" +
            """</s:Body></s:Envelope>"""
        val connection = URL(controlUrl).openConnection() as HttpURLConnection
        return try {
            // Redirects are not followed, because the host check above covers only the first URL.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 2_000
            connection.readTimeout = 2_500
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            connection.setRequestProperty("SOAPAction", "\"$SWITCH_POWER_V1#$action\"")
            connection.outputStream.use { it.write(soap.toByteArray()) }
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalArgumentException("upnp_http_$status")
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                var total = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // Reading stops with an error once more than 64 KiB (65536 bytes) have
                    // arrived, before the excess is buffered.
                    if (total > 64 * 1024) throw IllegalArgumentException("upnp_response_too_large")
                    output.write(buffer, 0, count)
                }
                output.toString(Charsets.UTF_8.name())
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseBooleanState(xml: String): Boolean {
        if (xml.length > 64 * 1024) throw IllegalArgumentException("upnp_response_too_large")
        // Parser hardened against DOCTYPE declarations and external entities
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
        // Tags are tried in this order and the first element present wins. An empty element yields
        // "", which fails as invalid instead of falling through to the next tag.
        val text = listOf("ResultStatus", "Status", "BinaryState").firstNotNullOfOrNull { tag ->
            document.getElementsByTagName(tag).item(0)?.textContent?.trim()
        } ?: throw IllegalArgumentException("upnp_status_missing")
        // Matching is exact and case-sensitive, so "On" or "TRUE" are rejected.
        return when (text) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> throw IllegalArgumentException("upnp_status_invalid")
        }
    }
}
