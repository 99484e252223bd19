/*
 * Stands in for the mDNS responder on the LAN. Under Robolectric, NsdManager.discoverServices only
 * registers the listener with ShadowNsdManager, and resolveService only files the resolve listener
 * there; nothing is ever found. This hands a service to the app the way Android's NSD daemon
 * would: onServiceFound on each discovery listener of the type, then onServiceResolved, with host,
 * port and TXT attributes, on each resolve listener the app filed for that service.
 */
package com.lanrovel.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

object NsdAnnouncer {
    /**
     * Resolve listeners already answered: ShadowNsdManager keeps them filed after resolution, and
     * Android calls each one once.
     */
    private val answered: MutableSet<NsdManager.ResolveListener> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Announces [serviceName] of [serviceType] (e.g. "_lanrovel._tcp", with or without the final
     * dot) at [address]:[port] with [attributes] as TXT entries. [hostName] is the mDNS host name the
     * resolved address carries (no reverse lookup is made); null leaves the address literal as its
     * name. Call it on the test's main thread after the app started discovery; returns how many
     * discovery listeners were reached (0 means discovery is not running yet).
     */
    @JvmStatic
    @JvmOverloads
    fun announce(
        serviceName: String,
        serviceType: String,
        address: String,
        port: Int,
        attributes: Map<String, String> = emptyMap(),
        hostName: String? = null,
        context: Context = RuntimeEnvironment.getApplication(),
    ): Int {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val shadow = Shadow.extract<ShadowNsdManager>(nsd)
        val bare = serviceType.removeSuffix(".")
        var reached = 0
        for (type in listOf(bare, "$bare.")) {
            for (listener in shadow.getDiscoveryListeners(type).orEmpty()) {
                reached++
                // Android reports the type with its final dot and no host until resolution.
                val found = NsdServiceInfo().apply {
                    this.serviceName = serviceName
                    this.serviceType = "$bare."
                }
                listener.onServiceFound(found)
                for (resolver in shadow.getResolveListeners(found).orEmpty()) {
                    if (!synchronized(answered) { answered.add(resolver) }) continue
                    resolver.onServiceResolved(resolved(serviceName, bare, address, port, attributes, hostName))
                }
            }
        }
        return reached
    }

    private fun resolved(
        serviceName: String,
        type: String,
        address: String,
        port: Int,
        attributes: Map<String, String>,
        hostName: String?,
    ): NsdServiceInfo = NsdServiceInfo().apply {
        this.serviceName = serviceName
        this.serviceType = "$type."
        // getByAddress with a name: getHostName() then answers without a DNS lookup.
        @Suppress("DEPRECATION")
        host = InetAddress.getByAddress(hostName ?: address, InetAddress.getByName(address).address)
        this.port = port
        attributes.forEach { (key, value) -> setAttribute(key, value) }
    }
}
