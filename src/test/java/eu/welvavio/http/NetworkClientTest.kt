/*
 * Checks createClient against a local MockWebServer, one test per Configuration option or hook,
 * usually pitting a configured client against a default createClient(). Each test queues canned
 * responses before the server starts, and the server hands them out in order to whichever client
 * asks next. Afterwards takeRequest reads the recorded requests back in arrival order, so the
 * order of the get calls decides which request each assertion sees.
 */
package eu.welvavio.http

import io.ktor.client.call.body
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Credentials
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Item has only a name field, so the "extra" field in the test JSON is what makes
 * ignoreUnknownKeys matter.
 */
@Serializable
data class Item(val name: String)

class NetworkClientTest {
    /**
     * Responses are enqueued before start, so the n-th request the server receives gets the n-th
     * response, no matter which client sends it.
     */
    private fun serve(vararg responses: MockResponse) =
        MockWebServer().apply { responses.forEach(::enqueue); start() }

    /**
     * The headers vararg is flat name and value pairs for headersOf; for example, ok("",
     * "Set-Cookie", "session=abc") gives one Set-Cookie header and an empty body.
     */
    private fun ok(body: String = "ok", vararg headers: String) = MockResponse(200, headersOf(*headers), body)

    @Test
    fun webSocketWorksOnlyWithEnableSocket() = runBlocking<Unit> {
        val echo = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("echo $text")
            }
        }
        val server = serve(MockResponse.Builder().webSocketUpgrade(echo).build())
        val url = server.url("/").toString().replace("http", "ws")
        var reply = ""
        createClient(Configuration(enableSocket = true)).webSocket(url) {
            send(Frame.Text("hi"))
            reply = (incoming.receive() as Frame.Text).readText()
        }
        assertEquals("echo hi", reply)
        // With enableSocket left false, the default client must fail the webSocket call with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { createClient().webSocket(url) {} }
    }

    @Test
    fun basicAuthAnswersChallenge() = runBlocking<Unit> {
        val server = serve(MockResponse(401, headersOf("WWW-Authenticate", "Basic realm=\"api\"")), ok())
        val client = createClient(onAuth = { basic { credentials { BasicAuthCredentials("user", "secret") } } })
        assertEquals(200, client.get(server.url("/").toString()).status.value)
        // The first request goes out without credentials; only the second request, sent after the
        // 401 challenge, carries the Basic header that Credentials.basic builds.
        assertNull(server.takeRequest().headers["Authorization"])
        assertEquals(Credentials.basic("user", "secret"), server.takeRequest().headers["Authorization"])
    }

    @Test
    fun redirectIsFollowedOnlyWhenConfigured() = runBlocking<Unit> {
        val redirect = MockResponse(302, headersOf("Location", "/target"))
        // The default client follows the first 302 to /target and so uses two responses. The
        // client with followRedirects = false gets the third, the bare 302.
        val server = serve(redirect, ok("target"), redirect)
        val url = server.url("/").toString()
        assertEquals("target", createClient().get(url).bodyAsText())
        assertEquals(302, createClient(Configuration(followRedirects = false)).get(url).status.value)
    }

    @Test
    fun jsonGoesThroughTheConfiguredJson() = runBlocking<Unit> {
        val extra = ok("""{"name":"a","extra":1}""", "Content-Type", "application/json")
        // The plain ok() in the middle answers the POST, and the second extra body is left for the
        // strict client.
        val server = serve(extra, ok(), extra)
        val url = server.url("/").toString()
        val client = createClient()
        assertEquals(Item("a"), client.get(url).body<Item>())
        client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(Item("b"))
        }
        // Discards the recorded GET, so the next takeRequest returns the POST and its JSON body.
        server.takeRequest()
        assertEquals(Item("b"), Json.decodeFromString<Item>(server.takeRequest().body!!.utf8()))
        val strict = createClient(Configuration(json = Json { ignoreUnknownKeys = false }))
        // With ignoreUnknownKeys off, the "extra" field makes body<Item>() fail.
        assertFailsWith<JsonConvertException> { strict.get(url).body<Item>() }
    }

    @Test
    fun cookiesAreKeptOnlyWhenInstalled() = runBlocking<Unit> {
        val setCookie = ok("", "Set-Cookie", "session=abc")
        // Each client makes two gets: the first gets the Set-Cookie response and the second shows
        // whether the cookie is sent back. The cookie client uses the first pair and the default
        // client the second.
        val server = serve(setCookie, ok(), setCookie, ok())
        val url = server.url("/").toString()
        val storage = AcceptAllCookiesStorage()
        for (client in listOf(createClient(Configuration(installCookies = true, cookieStorage = storage)), createClient())) {
            client.get(url)
            client.get(url)
        }
        assertEquals("abc", storage.get(Url(url)).single().value)
        server.takeRequest()
        // The cookie client's second request sends back the stored session cookie.
        assertEquals("session=abc", server.takeRequest().headers["Cookie"])
        server.takeRequest()
        // The default client got the same Set-Cookie response but sends no Cookie on its
        // follow-up.
        assertNull(server.takeRequest().headers["Cookie"])
    }

    @Test
    fun onRequestHookRunsOnEveryRequest() = runBlocking<Unit> {
        val server = serve(ok(), ok(), ok())
        val url = server.url("/").toString()
        val client = createClient(onRequest = { headers.append("X-Hook", "on") })
        client.get(url)
        client.get(url)
        // A third request comes from a client without the hook, to show the header comes from
        // onRequest and not from the server.
        createClient().get(url)
        assertEquals("on", server.takeRequest().headers["X-Hook"])
        assertEquals("on", server.takeRequest().headers["X-Hook"])
        assertNull(server.takeRequest().headers["X-Hook"])
    }

    @Test
    fun logsGoToStandardOutputOnlyWhenEnabled() = runBlocking<Unit> {
        val server = serve(ok(), ok())
        val url = server.url("/logged").toString()
        val out = System.out
        for (enableLogs in listOf(true, false)) {
            val captured = ByteArrayOutputStream()
            // Standard output goes to a buffer through an auto-flushing stream, and the finally
            // block puts it back even if the request throws.
            System.setOut(PrintStream(captured, true))
            try {
                createClient(Configuration(enableLogs = enableLogs)).get(url)
            } finally {
                System.setOut(out)
            }
            val printed = captured.toString()
            // The output must contain both the URL and GET exactly when logs are enabled; the
            // captured text is passed as the failure message.
            assertEquals(enableLogs, printed.contains(url) && printed.contains("GET"), printed)
        }
    }

    @Test
    fun configuredRequestTimeoutIsKept() = runBlocking<Unit> {
        // The 3-second header delay is longer than the 500 ms timeout but shorter than the default
        // 12000 ms, so only the first client times out.
        val slow = MockResponse.Builder().headersDelay(3, TimeUnit.SECONDS).body("late").build()
        val server = serve(slow, slow)
        val url = server.url("/").toString()
        assertFailsWith<HttpRequestTimeoutException> { createClient(Configuration(requestTimeoutMillis = 500)).get(url) }
        assertEquals("late", createClient().get(url).bodyAsText())
    }

    @Test
    fun proxyGetsTheRequestAndItsCredentials() = runBlocking<Unit> {
        // The proxy first answers 407, which makes the client retry with proxyAuthentication's
        // user and password.
        val proxy = serve(MockResponse(407, headersOf("Proxy-Authenticate", "Basic realm=\"proxy\"")), ok("via proxy"))
        val proxyConfiguration = ProxyConfiguration(
            proxyConfig = ProxyBuilder.http(Url(proxy.url("/").toString())),
            proxyAuthentication = { "user" to "secret" }
        )
        val client = createClient(Configuration(proxyConfiguration = proxyConfiguration))
        assertEquals("via proxy", client.get("http://backend.test/page").bodyAsText())
        // The proxy receives the absolute URL as the request target, so backend.test is never
        // resolved and the request is served through the proxy.
        assertEquals("http://backend.test/page", proxy.takeRequest().target)
        assertEquals(Credentials.basic("user", "secret"), proxy.takeRequest().headers["Proxy-Authorization"])
    }

    @Test
    fun selfSignedServerIsReachedOnlyWhenTrusted() = runBlocking<Unit> {
        // The certificate is self-signed for localhost, so a default client fails the TLS
        // handshake. A ProxyConfiguration with trustCertificatesOnAndroidJvm set but no
        // proxyConfig should let the client reach the server directly.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.enqueue(ok("secure"))
        server.start()
        val url = server.url("/").toString()
        val trusting = ProxyConfiguration(trustCertificatesOnAndroidJvm = true)
        assertEquals("secure", createClient(Configuration(proxyConfiguration = trusting)).get(url).bodyAsText())
        assertFailsWith<SSLHandshakeException> { createClient().get(url) }
    }
}
