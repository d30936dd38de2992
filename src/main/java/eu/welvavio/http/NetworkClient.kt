/*
 * Builds a Ktor HttpClient on the OkHttp engine from a Configuration, an auth setup block and an
 * optional per-request callback. Configuration flags decide whether logging, WebSockets, cookies
 * and the header hook are installed, while timeouts, Auth and JSON content negotiation are
 * installed every time. A present proxy configuration also reaches into the OkHttp engine, setting
 * the proxy and, when a credentials lambda is given, an authenticator that rebuilds the request
 * with a Basic Proxy-Authorization header.
 */
package eu.welvavio.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import kotlin.text.Charsets
import okhttp3.Credentials

fun createClient(
    configuration: Configuration = Configuration(),
    onAuth: AuthConfig.() -> Unit = {},
    onRequest: (HttpRequestBuilder.() -> Unit)? = null,
): HttpClient = HttpClient(OkHttp) {
    followRedirects = configuration.followRedirects

    Charsets {
        register(Charsets.UTF_8)
    }

    if (configuration.enableLogs) {
        install(Logging) { level = LogLevel.ALL }
    }
    if (configuration.enableSocket) {
        install(WebSockets)
    }

    // Each of the three timeouts is copied unchanged from the configuration, in milliseconds.
    install(HttpTimeout) {
        connectTimeoutMillis = configuration.connectTimeoutMillis
        requestTimeoutMillis = configuration.requestTimeoutMillis
        socketTimeoutMillis = configuration.socketTimeoutMillis
    }

    // Auth is always installed. With the default empty onAuth, no auth providers are registered.
    install(Auth) {
        onAuth()
    }

    // Both Logging blocks configure one plugin, and this one sends every log line to standard
    // output.
    if (configuration.enableLogs) {
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
            level = LogLevel.ALL
        }
    }

    // The header plugin is installed only when a callback is given, so otherwise requests get no
    // hook.
    onRequest?.let { lambda ->
        install(InjectHeaderPlugin) {
            this.onRequest = lambda
        }
    }

    // JSON bodies are encoded and decoded with the configuration's own Json instance, so its
    // settings decide that behaviour.
    install(ContentNegotiation) {
        json(configuration.json)
    }

    if (configuration.installCookies) {
        install(HttpCookies) {
            // A storage given by the configuration is used as is; when it is null, each call
            // creates a fresh AcceptAllCookiesStorage, so such clients do not share cookies.
            storage = configuration.cookieStorage ?: AcceptAllCookiesStorage()
        }
    }

    // Without a proxy configuration, the OkHttp engine keeps its defaults.
    configuration.proxyConfiguration?.let { proxyConfiguration ->
        engine {
            proxy = proxyConfiguration.proxyConfig

            config {
                if (proxyConfiguration.trustCertificatesOnAndroidJvm) {
                    val manager = TrustAllCertsManager()
                    val sc = SSLContext.getInstance("SSL")
                    sc.init(null, arrayOf(manager), SecureRandom())
                    sslSocketFactory(sc.socketFactory, manager)
                }

                // The lambda runs each time the proxy asks for authentication, not once, and the
                // returned request is what OkHttp sends again.
                proxyConfiguration.proxyAuthentication?.let { lambda ->
                    proxyAuthenticator { _, response ->
                        val (user, password) = lambda()
                        val credential = Credentials.basic(user, password)

                        response.request.newBuilder()
                            .header(HttpHeaders.ProxyAuthorization, credential)
                            .build()
                    }
                }
            }
        }
    }
}
