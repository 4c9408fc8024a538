package com.yy.myuko.component.hotplug

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.ClientHook
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpSendPipeline
import io.ktor.http.content.OutgoingContent

/**
 * Runs the handler on each request at the send pipeline's State phase, where the body is the final
 * [OutgoingContent] that goes on the wire.
 */
internal object HotplugArc1SigningHook :
    ClientHook<suspend (requestBuilder: HttpRequestBuilder, content: OutgoingContent) -> Unit> {
    override fun install(
        client: HttpClient,
        handler: suspend (requestBuilder: HttpRequestBuilder, content: OutgoingContent) -> Unit,
    ) {
        client.sendPipeline.intercept(HttpSendPipeline.State) { content ->
            if (content is OutgoingContent) handler(context, content)
        }
    }
}
