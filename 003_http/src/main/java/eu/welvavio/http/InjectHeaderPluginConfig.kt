package eu.welvavio.http

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

val InjectHeaderPlugin: ClientPlugin<InjectHeaderPluginConfig> = createClientPlugin(
    "InjectHeaderPlugin",
    ::InjectHeaderPluginConfig
) {
    // Hook is read once at install; null leaves requests unchanged.
    val block = pluginConfig.onRequest
    onRequest { request, _ ->
        block?.invoke(request)
    }
}
