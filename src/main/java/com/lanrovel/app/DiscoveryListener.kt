/*
 * Handles NSD discovery callbacks by resolving only services whose type contains the lanrovel TCP
 * tag. A resolved host with a 64-character fingerprint attribute becomes the model's server and is
 * saved with the stored token, which ends discovery. A fingerprint of any other length sets an
 * error instead. Stop events clear the discovery flag, and a start failure also sets an error.
 */
package com.lanrovel.app

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Locale

internal class DiscoveryListener(
    private val manager: NsdManager,
    private val model: HomeModel
) : NsdManager.DiscoveryListener {

    override fun onDiscoveryStarted(serviceType: String) {}

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // Other service types seen by the same scan are ignored without resolving.
        if (!serviceInfo.serviceType.contains("_lanrovel._tcp")) return
        manager.resolveService(
            serviceInfo,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {}

                override fun onServiceResolved(service: NsdServiceInfo) {
                    // A resolved service with no host address returns without touching state or
                    // the discovery flag.
                    val host = service.host
                        ?.hostAddress
                        ?: return
                    val fingerprint = service.attributes["fingerprint"]
                        ?.toString(Charsets.UTF_8)
                        ?.lowercase(Locale.ROOT)
                        .orEmpty()
                    // A missing attribute becomes an empty string and fails here, while 64 matches
                    // the length of a hex SHA-256 string.
                    if (fingerprint.length != 64) {
                        model.state = model.state.copy(
                            error = "服务端没有提供有效的 HTTPS 指纹。请更新服务端。"
                        )
                        model.setDiscovery(false)
                        return
                    }
                    val found = Server(host, service.port, service.serviceName, fingerprint)
                    model.state = model.state.copy(server = found)
                    // Keeps whatever token the store already holds.
                    model.store.save(found, model.store.token())
                    model.setDiscovery(false)
                }
            }
        )
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        model.setDiscovery(false)
        model.state = model.state.copy(error = "服务器发现失败，请手动输入主机 IP。")
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        model.setDiscovery(false)
    }

    override fun onDiscoveryStopped(serviceType: String) {
        model.setDiscovery(false)
    }
}
