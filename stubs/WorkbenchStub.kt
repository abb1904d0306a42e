// Stand-in for the workbench origin https://preview.workbench.example, used by tests and the start only.
// It is not the real server: okhttp3 mockwebserver answers the few routes the app calls.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/**
 * Serves `/app-release.json`, `/api/session`, the ticket endpoint and the notification socket over
 * HTTPS on [start]'s port (443 for the start, any free port in tests), and the same socket over plain
 * ws:// on a free port for page sessions.
 */
object WorkbenchStub {
    const val HOST = "preview.workbench.example"
    const val SESSION_COOKIE_NAME = "workbench_session"
    const val SOCKET_PATH = "/api/redbean/v1/notification-ws"
    private const val TICKET_PATH = "/api/redbean/v1/notification-ws-tickets"
    private const val TRUST_PASSWORD = "workbench-stub"

    /** Folder of the data files; `-Dworkbench.stub.dir` overrides it. */
    var dataDir = File(System.getProperty("workbench.stub.dir", "stubs"))

    /** The release manifest file served as `/app-release.json`. */
    var releaseManifestFile = File(dataDir, "app-release.json")

    /** When set, served instead of [releaseManifestFile]. */
    @Volatile
    var releaseManifestJson: String? = null

    /** Envelopes sent on the first socket that opens; '#' lines are skipped. */
    var envelopesFile = File(dataDir, "envelopes.jsonl")

    /** False answers the ticket endpoint with IDENTITY_REQUIRED, as for a signed-out session. */
    @Volatile
    var identityPresent = true

    /** One server certificate for every run, so a trust store written once keeps trusting it. */
    val certificate: HeldCertificate by lazy { loadOrCreateCertificate(File(dataDir, "workbench-stub.pem")) }

    val sessionCookieValue: String by lazy { randomId("sess") }
    val sessionCookie: String get() = "$SESSION_COOKIE_NAME=$sessionCookieValue"

    private var https: MockWebServer? = null
    private var plain: MockWebServer? = null
    private val csrfTokens = ConcurrentHashMap<String, String>()
    private val tickets = ConcurrentHashMap<String, Long>()
    private val sessionTokens = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val openSockets = Collections.newSetFromMap(ConcurrentHashMap<WebSocket, Boolean>())
    private val backlog = ConcurrentLinkedQueue<String>()

    /** The https origin, with the port when it is not 443. */
    val baseUrl: String get() = https!!.port.let { if (it == 443) "https://$HOST" else "https://$HOST:$it" }

    /** Plain socket endpoint on this machine for a page session. */
    val pageSocketEndpoint: String get() = "ws://127.0.0.1:${plain!!.port}$SOCKET_PATH"

    val connectedSockets: Int get() = openSockets.size

    @Synchronized
    fun start(port: Int = 443): WorkbenchStub {
        if (https != null) return this
        trustCertificate()
        envelopesFile.takeIf { it.isFile }?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }
            ?.let(backlog::addAll)
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        // Another run's stand-in may hold the port (443 is shared by every run on this machine): wait up to a minute.
        val deadline = System.currentTimeMillis() + 60_000
        while (https == null) {
            https = runCatching {
                MockWebServer().apply {
                    dispatcher = StubDispatcher
                    useHttps(serverCertificates.sslSocketFactory(), false)
                    start(InetAddress.getByName("127.0.0.1"), port)
                }
            }.onFailure { if (it !is java.net.BindException || System.currentTimeMillis() > deadline) throw it }
                .getOrNull() ?: null.also { Thread.sleep(200) }
        }
        plain = MockWebServer().apply {
            dispatcher = StubDispatcher
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        return this
    }

    @Synchronized
    fun stop() {
        openSockets.forEach { it.close(1001, "going away") }
        openSockets.clear()
        https?.shutdown()
        plain?.shutdown()
        https = null
        plain = null
        backlog.clear()
        csrfTokens.clear()
        tickets.clear()
        sessionTokens.clear()
        releaseManifestJson = null
        identityPresent = true
    }

    /** A token the page would hold for its own socket session. */
    fun issueSessionToken(): String = randomId("page").also(sessionTokens::add)

    /** A `notification/v2-rc.1` session payload for `provideSocketSession`, on [pageSocketEndpoint]. */
    fun pageSessionJson(expiresAt: Instant = Instant.now().plusSeconds(3600)): String = JSONObject()
        .put("contract", "notification/v2-rc.1")
        .put("endpoint", pageSocketEndpoint)
        .put("token", issueSessionToken())
        .put("expiresAt", expiresAt.toString())
        .put("wid", "WID-stub")
        .toString()

    /** Sets the served manifest's versionCode, for example 30 (newer) or 29 (same as the app). */
    fun setReleaseVersion(versionCode: Int) {
        val json = JSONObject(releaseManifestJson ?: releaseManifestFile.readText())
        json.getJSONObject("android").put("versionCode", versionCode)
        releaseManifestJson = json.toString()
    }

    /** Sends an envelope on every open socket, or keeps it for the next socket to open. */
    fun send(envelopeJson: String) {
        if (openSockets.isEmpty()) {
            backlog.add(envelopeJson)
            return
        }
        openSockets.forEach { it.send(envelopeJson) }
    }

    /** Closes every open socket from the server side, as a server restart would. */
    fun disconnectAll() {
        openSockets.forEach { it.close(1012, "service restart") }
    }

    /**
     * Makes this JVM trust the stub's certificate besides the JDK's own roots: a PKCS12 trust
     * store in javax.net.ssl.trustStore (read by OkHttp's default client) and the default
     * SSLContext (HttpsURLConnection). Call before any TLS use; [start] does.
     */
    fun trustCertificate() {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.isFile) {
            val roots = KeyStore.getInstance(KeyStore.getDefaultType())
            cacerts.inputStream().use { roots.load(it, null) }
            roots.aliases().toList().forEach { alias -> roots.getCertificate(alias)?.let { store.setCertificateEntry(alias, it) } }
        }
        store.setCertificateEntry("workbench-stub", certificate.certificate)
        val file = File.createTempFile("workbench-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    private object StubDispatcher : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty()
            return when {
                request.method == "GET" && path == "/app-release.json" -> releaseManifest()
                request.method == "GET" && path.startsWith("/downloads/") -> download(path.substringAfterLast('/'))
                request.method == "GET" && path == "/api/session" -> session(request)
                request.method == "POST" && path == TICKET_PATH -> ticket(request)
                path == SOCKET_PATH -> socket(request)
                else -> error(404, "NOT_FOUND")
            }
        }
    }

    private fun releaseManifest(): MockResponse {
        val body = releaseManifestJson ?: releaseManifestFile.takeIf { it.isFile }?.readText()
            ?: return error(404, "NOT_FOUND")
        return json(200, body)
    }

    /** The updater's download: a file of stubs/downloads/ (a stand-in APK), else 404. */
    private fun download(name: String): MockResponse {
        val file = File(File(dataDir, "downloads"), name).takeIf { it.isFile } ?: return error(404, "NOT_FOUND")
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(file.readBytes()))
    }

    private fun session(request: RecordedRequest): MockResponse {
        if (!hasSessionCookie(request)) return error(401, "SESSION_REQUIRED")
        val token = randomId("csrf")
        csrfTokens[sessionCookieValue] = token
        return json(200, JSONObject().put("ok", true).put("data", JSONObject().put("csrfToken", token)).toString())
    }

    private fun ticket(request: RecordedRequest): MockResponse {
        if (!hasSessionCookie(request)) return error(401, "SESSION_REQUIRED")
        val csrf = request.getHeader("x-csrf-token")
        if (csrf.isNullOrEmpty() || csrf != csrfTokens[sessionCookieValue]) return error(403, "CSRF_INVALID")
        if (!identityPresent) return error(403, "IDENTITY_REQUIRED")
        val ticket = randomId("tkt")
        val expiresAt = Instant.now().plusSeconds(60)
        tickets[ticket] = expiresAt.toEpochMilli()
        // HTTP/2 carries the host as :authority.
        val origin = "${request.requestUrl!!.scheme}://${request.getHeader("Host") ?: request.getHeader(":authority")}"
        val data = JSONObject()
            .put("ticket", ticket)
            .put("websocketBaseUrl", origin)
            .put("websocketPath", SOCKET_PATH)
            .put("expiresAt", expiresAt.toString())
            .put("wid", "WID-stub")
        return json(201, JSONObject().put("ok", true).put("data", data).toString())
    }

    private fun socket(request: RecordedRequest): MockResponse {
        val credential = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
        // A minted ticket is good once and until it expires; a page session token until stop().
        val ticketExpiry = tickets.remove(credential)
        val accepted = credential in sessionTokens || (ticketExpiry != null && ticketExpiry > System.currentTimeMillis())
        if (!accepted) return error(401, "TICKET_INVALID")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                openSockets.add(webSocket)
                while (true) webSocket.send(backlog.poll() ?: break)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                openSockets.remove(webSocket)
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                openSockets.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                openSockets.remove(webSocket)
            }
        })
    }

    private fun hasSessionCookie(request: RecordedRequest): Boolean =
        request.getHeader("Cookie").orEmpty().split(';').any { it.trim() == sessionCookie }

    private fun json(code: Int, body: String) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body)

    private fun error(code: Int, errorCode: String) =
        json(code, JSONObject().put("ok", false).put("errorCode", errorCode).toString())

    private fun randomId(prefix: String): String =
        prefix + "-" + ByteArray(12).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    private fun loadOrCreateCertificate(file: File): HeldCertificate {
        if (file.isFile) return HeldCertificate.decode(file.readText())
        val created = HeldCertificate.Builder()
            .commonName(HOST)
            .addSubjectAlternativeName(HOST)
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .validityInterval(Instant.parse("2020-01-01T00:00:00Z").toEpochMilli(), Instant.parse("2046-01-01T00:00:00Z").toEpochMilli())
            .ecdsa256()
            .build()
        runCatching { file.writeText(created.certificatePem() + created.privateKeyPkcs8Pem()) }
        return created
    }
}
