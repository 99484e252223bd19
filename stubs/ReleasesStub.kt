/*
 * Stands in for GitHub: the releases API (api.github.com) and the release-asset host
 * (objects.githubusercontent.com), which GitHubUpdateClient reaches over HTTPS on port 443.
 *
 * What the client does, read from GitHubUpdateClient, UpdateChannel, UpdateNetworkPolicy and
 * GitHubReleaseParser: GET UpdateChannel.RELEASES_API (a JSON array of releases with tag_name,
 * draft, body and assets[{id,name,size,digest:"sha256:<hex>"}]); then GET
 * UpdateChannel.assetApi(id) with "Accept: application/octet-stream", no redirects followed by
 * the connection, expecting a 301/302/307/308 whose Location is https on port 443 at
 * objects.githubusercontent.com or release-assets.githubusercontent.com; then GET that Location,
 * expecting 200 and exactly `size` bytes whose SHA-256 is the digest.
 *
 * The app's code keeps its real addresses; a run maps them to 127.0.0.1 and trusts this server's
 * certificate with JVM flags (see [jvmFlags]) pointing into the folder [prepare] fills: a hosts
 * file for -Djdk.net.hosts.file and a PKCS12 trust store for javax.net.ssl.trustStore. The
 * server's own key store is kept in the same folder, so the certificate stays the one the trust
 * store holds.
 */
package com.lanrovel.stubs

import com.lanrovel.app.UpdateChannel
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves [releases] on 127.0.0.1:443 (root needed) until closed, with the key kept in [dir]
 * (made by [prepare] if missing). Under Robolectric, create it in the test or in @Before (see
 * StubIdentity.serverContext).
 */
class ReleasesStub @JvmOverloads constructor(
    releases: List<Release>,
    dir: File = DEFAULT_DIR,
) : Closeable {

    /** One GitHub release; [apk] null means a release without an APK asset. */
    class Release @JvmOverloads constructor(
        val tag: String,
        val apk: ByteArray?,
        val notes: String = "",
        val draft: Boolean = false,
        val assetName: String = "gather-home-$tag.apk",
    )

    /** An APK asset as published: its id, name, real size and `sha256:<hex>` digest. */
    data class Asset(val id: Long, val tag: String, val name: String, val size: Long, val digest: String, internal val bytes: ByteArray)

    /** The assets of [releases], in order; ids start at 1001. */
    val assets: List<Asset>
    private val releaseList = releases
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "releases-stub").apply { isDaemon = true } }
    private val server: HttpsServer

    init {
        var nextId = 1001L
        assets = releases.mapNotNull { release ->
            val bytes = release.apk ?: return@mapNotNull null
            Asset(nextId++, release.tag, release.assetName, bytes.size.toLong(), "sha256:" + sha256Hex(bytes), bytes)
        }
        val identity = identity(dir)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(identity.serverContext())
            createContext("/") { exchange -> exchange.use(::handle) }
            executor = this@ReleasesStub.executor
            start()
        }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun assetOf(release: Release) = assets.firstOrNull { it.tag == release.tag && it.name == release.assetName }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "GET") return send(exchange, 405, json("Method Not Allowed"))
        when (host) {
            API_HOST -> when {
                path == URL(UpdateChannel.RELEASES_API).path -> send(exchange, 200, releasesJson().toString().toByteArray(), JSON_TYPE)
                else -> {
                    val asset = assets.firstOrNull { path == URL(UpdateChannel.assetApi(it.id)).path }
                        ?: return send(exchange, 404, json("Not Found"))
                    if (exchange.requestHeaders.getFirst("Accept").orEmpty().contains("application/octet-stream")) {
                        // GitHub answers a binary request for an asset with a redirect to its storage host.
                        exchange.responseHeaders.set("Location", "https://$ASSET_HOST${downloadPath(asset)}")
                        send(exchange, 302, ByteArray(0))
                    } else {
                        send(exchange, 200, assetJson(asset).toString().toByteArray(), JSON_TYPE)
                    }
                }
            }
            in ASSET_HOSTS -> {
                val asset = assets.firstOrNull { path == downloadPath(it) } ?: return send(exchange, 404, json("Not Found"))
                send(exchange, 200, asset.bytes, "application/octet-stream")
            }
            else -> send(exchange, 404, json("Not Found"))
        }
    }

    private fun downloadPath(asset: Asset) = "/github-production-release-asset/${asset.id}/${asset.name}"

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String = JSON_TYPE) {
        if (body.isNotEmpty()) exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun json(message: String) = JSONObject().put("message", message).toString().toByteArray()

    private fun assetJson(asset: Asset) = JSONObject()
        .put("id", asset.id)
        .put("url", UpdateChannel.assetApi(asset.id))
        .put("name", asset.name)
        .put("content_type", "application/vnd.android.package-archive")
        .put("state", "uploaded")
        .put("size", asset.size)
        .put("digest", asset.digest)

    private fun releasesJson() = JSONArray(releaseList.map { release ->
        JSONObject()
            .put("tag_name", release.tag)
            .put("name", release.tag)
            .put("draft", release.draft)
            .put("prerelease", false)
            .put("body", release.notes)
            .put("assets", JSONArray(listOfNotNull(assetOf(release)?.let(::assetJson))))
    })

    companion object {
        const val API_HOST = "api.github.com"
        const val ASSET_HOST = "objects.githubusercontent.com"
        /** The download hosts UpdateNetworkPolicy allows. */
        val ASSET_HOSTS = setOf(ASSET_HOST, "release-assets.githubusercontent.com")
        /** target/releases-stub under the working directory (the project folder under Maven). */
        @JvmField val DEFAULT_DIR = File("target/releases-stub")
        const val STORE_PASSWORD = "lanrovel-stub"
        private const val JSON_TYPE = "application/json; charset=utf-8"

        /**
         * Fills [dir] with `server.p12` (this server's key and certificate, SAN for the GitHub
         * hosts), `truststore.p12` (that certificate alone) and `hosts` (the GitHub hosts, localhost
         * and this machine's name on 127.0.0.1). An existing, still valid key is kept, so the
         * trust store given to a JVM at its start keeps matching.
         */
        @JvmStatic
        @JvmOverloads
        fun prepare(dir: File = DEFAULT_DIR) {
            identity(dir)
        }

        /** The server's identity as [prepare] keeps it in [dir]. */
        @Synchronized
        internal fun identity(dir: File): StubIdentity {
            dir.mkdirs()
            val keyFile = File(dir, "server.p12")
            val trustFile = File(dir, "truststore.p12")
            val password = STORE_PASSWORD.toCharArray()
            val existing = runCatching {
                val store = KeyStore.getInstance("PKCS12", "SUN").apply { keyFile.inputStream().use { load(it, password) } }
                val certificate = store.getCertificate(StubIdentity.ALIAS) as X509Certificate
                certificate.checkValidity()
                check(trustFile.isFile)
                StubIdentity(KeyPair(certificate.publicKey, store.getKey(StubIdentity.ALIAS, password) as PrivateKey), certificate)
            }.getOrNull()
            val identity = existing ?: StubIdentity.create("GitHub stand-in", listOf(API_HOST) + ASSET_HOSTS, listOf("127.0.0.1")).also {
                writeAtomically(keyFile) { out -> it.keyStore(password).store(out, password) }
                val trust = KeyStore.getInstance("PKCS12", "SUN").apply {
                    load(null, null)
                    setCertificateEntry("github-stand-in", it.certificate)
                }
                writeAtomically(trustFile) { out -> trust.store(out, password) }
            }
            val machine = runCatching { File("/proc/sys/kernel/hostname").readText().trim() }.getOrNull()?.takeIf(String::isNotEmpty)
            val names = listOf(API_HOST) + ASSET_HOSTS + listOfNotNull("localhost", machine)
            // With jdk.net.hosts.file every other name fails to resolve, so nothing reaches real DNS.
            writeAtomically(File(dir, "hosts")) { out ->
                out.write((names.joinToString("\n") { "127.0.0.1 $it" } + "\n").toByteArray())
            }
            return identity
        }

        /** The JVM flags that send the app's GitHub requests to this stand-in; absolute paths into [dir]. */
        @JvmStatic
        @JvmOverloads
        fun jvmFlags(dir: File = DEFAULT_DIR): List<String> = listOf(
            "-Djdk.net.hosts.file=${File(dir, "hosts").absolutePath}",
            "-Djavax.net.ssl.trustStore=${File(dir, "truststore.p12").absolutePath}",
            "-Djavax.net.ssl.trustStorePassword=$STORE_PASSWORD",
            "-Djavax.net.ssl.trustStoreType=PKCS12",
        )

        /**
         * A stand-in APK: a zip holding a placeholder AndroidManifest.xml naming [packageName] and
         * [versionName]. Its size and digest are real; Android (and Robolectric's real parser)
         * cannot read it as a package.
         */
        @JvmStatic
        fun placeholderApk(packageName: String, versionName: String): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"$packageName\" android:versionName=\"$versionName\"/>\n".toByteArray())
                zip.closeEntry()
            }
            return out.toByteArray()
        }

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun writeAtomically(file: File, write: (java.io.OutputStream) -> Unit) {
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.outputStream().use(write)
            check(temp.renameTo(file)) { "cannot write $file" }
        }
    }
}

/**
 * `prepare [dir]` writes the hosts file and stores and prints the JVM flags; `serve <apk> <tag>
 * [dir]` serves one release with that APK file until stdin closes.
 */
fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "prepare" -> {
            val dir = File(args.getOrNull(1) ?: ReleasesStub.DEFAULT_DIR.path)
            ReleasesStub.prepare(dir)
            println(ReleasesStub.jvmFlags(dir).joinToString(" "))
        }
        "serve" -> {
            val apk = File(args[1]).readBytes()
            val stub = ReleasesStub(listOf(ReleasesStub.Release(args[2], apk)), File(args.getOrNull(3) ?: ReleasesStub.DEFAULT_DIR.path))
            stub.assets.forEach { println("asset id=${it.id} name=${it.name} size=${it.size} digest=${it.digest}") }
            System.out.flush()
            while (System.`in`.read() >= 0) Unit
            stub.close()
        }
        else -> System.err.println("usage: prepare [dir] | serve <apk-file> <tag> [dir]")
    }
}
