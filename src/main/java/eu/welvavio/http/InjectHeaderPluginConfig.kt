/*
 * Holds the optional callback that InjectHeaderPlugin reads once at install and runs on each
 * request.
 */
package eu.welvavio.http

import io.ktor.client.request.HttpRequestBuilder

class InjectHeaderPluginConfig {
    /**
     * When null, requests pass through unchanged; setting it after install has no effect.
     */
    var onRequest: ((HttpRequestBuilder) -> Unit)? = null
}
