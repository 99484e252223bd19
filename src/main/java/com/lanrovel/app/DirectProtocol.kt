/*
 * Validates SSDP discovery replies and UPnP device descriptions from the local network, keeping
 * only data that points back at private literal addresses. parseSsdpReply checks the sender and
 * accepts a description location only when its host equals that sender; parseDescription then uses
 * that location as the base for resolving a SwitchPower control URL, which must stay on the same
 * host. Every host check goes through sameHostAddress and isPrivateAddress. classify and stableId
 * turn descriptive text and keys into a category and a fixed-length id.
 */
package com.lanrovel.app

import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element

const val SWITCH_POWER_V1 = "urn:schemas-upnp-org:service:SwitchPower:1"

object DirectProtocol {
    private const val MAX_DESCRIPTION_BYTES = 256 * 1024

    fun isFreshObservation(lastSeenSeconds: Double?, nowSeconds: Double, maxAgeSeconds: Double = 300.0): Boolean {
        if (
            lastSeenSeconds == null ||
            lastSeenSeconds.isInfinite() ||
            lastSeenSeconds.isNaN() ||
            nowSeconds.isInfinite() ||
            nowSeconds.isNaN() ||
            maxAgeSeconds < 0.0
        ) {
            return false
        }
        val age = nowSeconds - lastSeenSeconds
        // Negative ages count as stale. With last 100 and now 250, the age is 150 and the result
        // is true. With last 400 and now 250, the age is -150 and the result is false.
        return age in 0.0..maxAgeSeconds
    }

    fun isPrivateAddress(value: String): Boolean {
        if (value.isBlank()) return false
        // The zone suffix after '%' must be 1 to 32 characters from [A-Za-z0-9_.-], as in
        // "fe80::1%wlan0".
        if ('%' in value && !Regex("^[A-Za-z0-9_.-]{1,32}$").matches(value.substringAfter('%'))) return false
        val literal = value.substringBefore('%')
        // Any letter outside a-f rejects host names such as "nas.local", so getByName below never
        // performs a name lookup.
        if (literal.any { it.isLetter() && it !in 'a'..'f' && it !in 'A'..'F' }) return false
        if (':' !in literal && !Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$").matches(literal)) return false
        val address = runCatching { InetAddress.getByName(value) }.getOrNull() ?: return false
        if (address.isAnyLocalAddress || address.isLoopbackAddress) return false
        // Site-local and link-local come from InetAddress; IPv6 unique-local fc00::/7 is checked
        // by hand.
        return address.isSiteLocalAddress || address.isLinkLocalAddress || isUniqueLocalIpv6(address.address)
    }

    fun parseSsdpReply(payload: String, sourceIp: String): SsdpReply? {
        if (!isPrivateAddress(sourceIp)) return null
        val lines = payload.replace("\r", "").split('\n')
        // The status line must look like "HTTP/1.1 200 OK".
        if (!lines.firstOrNull().orEmpty().trim().startsWith("HTTP/1.") || " 200 " !in lines.first()) return null
        val headers = buildMap {
            lines.drop(1).forEach { line ->
                val separator = line.indexOf(':')
                if (separator <= 0) return@forEach
                val key = line.substring(0, separator).trim().lowercase()
                // Keys are lowercased, and the first occurrence of a duplicate key wins. Keys over
                // 64 characters are dropped, and values are capped at 2048 characters.
                if (key.length <= 64) putIfAbsent(key, line.substring(separator + 1).trim().take(2048))
            }
        }
        // A location that fails the checks becomes null, but the reply is still returned.
        val location = headers["location"]?.let { safeDescriptionLocation(it, sourceIp) }
        return SsdpReply(
            sourceIp = sourceIp,
            location = location,
            searchTarget = headers["st"]?.take(512),
            server = headers["server"]?.take(512),
            usn = headers["usn"]?.take(512),
        )
    }

    @Throws(ParserConfigurationException::class)
    fun parseDescription(xml: String, baseLocation: String): UpnpDescription? {
        // length counts UTF-16 characters, so the limit of 262144 applies to characters, not
        // encoded bytes.
        if (xml.isBlank() || xml.length > MAX_DESCRIPTION_BYTES) return null
        val base = runCatching { URI(baseLocation) }.getOrNull() ?: return null
        if (!base.scheme.equals("http", ignoreCase = true) || base.host.isNullOrBlank()) return null
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // A DOCTYPE makes parsing fail and return null. setFeature may throw
            // ParserConfigurationException if the parser lacks a feature, which is why @Throws is
            // declared.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val document = runCatching {
            factory.newDocumentBuilder()
                .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return null
        // Only the first device is used, but getElementsByTagName also returns services of nested
        // devices.
        val device = document.getElementsByTagName("device").item(0) as? Element ?: return null
        val services = device.getElementsByTagName("service")
        var controlUrl: String? = null
        for (index in 0 until services.length) {
            val service = services.item(index) as? Element ?: continue
            if (
                service.text("serviceType") == SWITCH_POWER_V1 &&
                service.text("controlURL") != null
            ) {
                val resolved = runCatching { base.resolve(service.text("controlURL")!!).normalize() }.getOrNull()
                if (resolved != null && sameLocalEndpoint(base, resolved)) {
                    controlUrl = resolved.toASCIIString()
                    break
                }
            }
        }
        return UpnpDescription(
            name = device.text("friendlyName"),
            manufacturer = device.text("manufacturer"),
            model = device.text("modelName"),
            deviceType = device.text("deviceType"),
            switchControlUrl = controlUrl,
            switchServiceType = SWITCH_POWER_V1.takeIf { controlUrl != null },
        )
    }

    /**
     * Branch order sets priority, so "printer running linux" yields "printer". has matches plain
     * substrings inside longer words. hasWord treats each token as a regex, so "\btv\b" matches
     * "smart tv" but not "tvbox".
     */
    fun classify(vararg values: String?, fallback: String = "smart_device"): String {
        val text = values.filterNotNull().joinToString(" ").lowercase()
        fun has(vararg tokens: String) = tokens.any(text::contains)
        fun hasWord(vararg tokens: String) = tokens.any { Regex(it).containsMatchIn(text) }
        return when {
            has("printer", "ipp", "print", "printserver") -> "printer"
            has("nas", "smb", "nfs", "afpovertcp", "synology", "qnap") -> "nas"
            hasWord("mediarenderer", "googlecast", "airplay", "television", "\\btv\\b", "roku") -> "tv"
            has("router", "gateway", "networkinfrastructure", "wirelessaccesspoint") -> "network"
            has("workstation", "ssh", "macos", "computer", "windows", "linux") -> "computer"
            else -> fallback
        }
    }

    fun stableId(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.lowercase().toByteArray(Charsets.UTF_8))
        // Twelve of the 32 digest bytes become 24 hex digits, so an id is always 31 characters
        // long. Lowercasing the key makes "AB" and "ab" share an id.
        return "direct-" + digest.take(12).joinToString("") { "%02x".format(it) }
    }

    private fun safeDescriptionLocation(value: String, sourceIp: String): String? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (!uri.scheme.equals("http", ignoreCase = true) || uri.userInfo != null || uri.host.isNullOrBlank()) return null
        // URI.getHost keeps the brackets around IPv6 addresses, so they are stripped before
        // comparing with the bare source IP.
        if (!sameHostAddress(uri.host.trim('[', ']'), sourceIp)) return null
        // A port of -1 means the URI has no explicit port.
        if (uri.port != -1 && uri.port !in 1..65535) return null
        return uri.toASCIIString().takeIf { it.length <= 2048 }
    }

    private fun sameLocalEndpoint(base: URI, resolved: URI): Boolean {
        if (!resolved.scheme.equals("http", ignoreCase = true) || resolved.userInfo != null) return false
        if (!sameHostAddress(resolved.host.orEmpty(), base.host.orEmpty())) return false
        if (resolved.port != -1 && resolved.port !in 1..65535) return false
        // The resolved path must be absolute.
        return resolved.path.orEmpty().startsWith("/")
    }

    private fun sameHostAddress(left: String, right: String): Boolean {
        // Identical strings skip the byte comparison but must still be private.
        if (left.equals(right, ignoreCase = true)) return isPrivateAddress(left)
        if (':' !in left && !Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$").matches(left)) return false
        if (':' !in right && !Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$").matches(right)) return false
        // Zones are stripped before the byte compare, so "fe80::1%eth0" equals "fe80::1".
        // isPrivateAddress still validates the full strings.
        val leftAddress = runCatching { InetAddress.getByName(left.substringBefore('%')).address }.getOrNull() ?: return false
        val rightAddress = runCatching { InetAddress.getByName(right.substringBefore('%')).address }.getOrNull() ?: return false
        return leftAddress.contentEquals(rightAddress) && isPrivateAddress(left) && isPrivateAddress(right)
    }

    // Unique local IPv6 range fc00::/7
    private fun isUniqueLocalIpv6(bytes: ByteArray): Boolean =
        bytes.size == 16 && (bytes[0].toInt() and 0xFE) == 0xFC

    /**
     * Takes the first descendant with the given tag name, trims it, maps blank text to null, and
     * caps the result at 256 characters.
     */
    private fun Element.text(name: String): String? =
        getElementsByTagName(name).item(0)?.textContent?.trim()?.ifBlank { null }?.take(256)
}
