/*
 * Bundles client settings as one immutable value; by default enableLogs, enableSocket and
 * installCookies are false, and each timeout is 12000 milliseconds.
 */
package eu.welvavio.http

import io.ktor.client.plugins.cookies.CookiesStorage
import kotlinx.serialization.json.Json

data class Configuration(
    val enableLogs: Boolean = false,
    val enableSocket: Boolean = false,
    val connectTimeoutMillis: Long = 12000,
    val requestTimeoutMillis: Long = 12000,
    val socketTimeoutMillis: Long = 12000,
    val followRedirects: Boolean = true,
    val json: Json = Json {
        /**
         * Decoding then skips JSON keys that match no property, rather than failing.
         */
        ignoreUnknownKeys = true
        prettyPrint = true
    },
    val installCookies: Boolean = false,
    val cookieStorage: CookiesStorage? = null,
    val proxyConfiguration: ProxyConfiguration? = null
)
