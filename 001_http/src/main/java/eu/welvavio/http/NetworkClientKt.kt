@file:JvmName("NetworkClientKt")

package eu.welvavio.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

fun createClient(
    configuration: Configuration = Configuration(),
    onAuth: (auth: AuthConfig) -> Unit = {},
    onRequest: ((HttpRequestBuilder) -> Unit)? = null
) = HttpClient(OkHttp) {
    Charsets {
        register(Charsets.UTF_8)
    }
    if (configuration.enableLogs) {
        install(Logging) {
            level = LogLevel.ALL
        }
    }

    if (configuration.enableSocket) {
        install(WebSockets)
    }

    install(HttpTimeout) {
        connectTimeoutMillis = configuration.connectTimeoutMillis
        requestTimeoutMillis = configuration.requestTimeoutMillis
        socketTimeoutMillis = configuration.socketTimeoutMillis
    }

    // Auth is always installed. With the default empty onAuth, no auth providers are registered.
    install(Auth) {
        onAuth(this)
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
    onRequest?.let { block ->
        install(InjectHeaderPlugin) {
            onRequest = block
        }
    }

    install(ContentNegotiation) {
        json(
            Json {
                // Unknown JSON fields are skipped rather than failing deserialization, so extra
                // server fields don't break parsing.
                ignoreUnknownKeys = true
                prettyPrint = true
            }
        )
    }
}
