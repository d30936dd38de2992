package eu.welvavio.http

import io.ktor.client.engine.ProxyConfig

/**
 * A null proxyConfig means no proxy; proxyAuthentication gives the user and password that
 * answer the proxy's 407.
 */
data class ProxyConfiguration(
    val proxyConfig: ProxyConfig? = null,
    val trustCertificatesOnAndroidJvm: Boolean = false,
    val proxyAuthentication: (() -> Pair<String, String>)? = null
)
