@file:JvmName("InjectHeaderPluginConfigKt")

package eu.welvavio.http

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

/**
 * This plugin invokes the configured callback with the request builder
 * every time a request is being made
 */
val InjectHeaderPlugin: ClientPlugin<InjectHeaderPluginConfig> = createClientPlugin(
    "InjectHeaderPlugin",
    ::InjectHeaderPluginConfig
) {
    // The callback is read once at install time, and every request then calls that same block.
    val block = pluginConfig.onRequest
    onRequest { request, _ ->
        block?.invoke(request)
    }
}
