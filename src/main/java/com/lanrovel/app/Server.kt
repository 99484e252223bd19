package com.lanrovel.app

// A discovered server on the local network. `host`/`port` are where to connect;
// `name` and the cert `fingerprint` identify it.
internal data class Server(val host: String, val port: Int, val name: String, val fingerprint: String)
