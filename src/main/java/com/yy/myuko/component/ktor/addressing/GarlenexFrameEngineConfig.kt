package com.yy.myuko.component.ktor.addressing

import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import io.ktor.utils.io.writer

/** Configuration of [GarlenexFrameEngine]. */
class GarlenexFrameEngineConfig : HttpClientEngineConfig()

/** A ZQF1 frame roundtrip to the native core failed. */
class GarlenexFrameTransportException(message: String) : IOException(message)

/** Only the carrier's own hosts are framed through the native core; every other host goes direct. */
internal fun shouldFrameThroughNativeCore(host: String): Boolean = GarlenexLocalCarrier.isCarrierHost(host)

/** The whole request body in memory, whatever form the content has. */
internal suspend fun readFrameBody(body: OutgoingContent, callContext: CoroutineContext): ByteArray = when (body) {
    is OutgoingContent.NoContent -> ByteArray(0)
    is OutgoingContent.ByteArrayContent -> body.bytes()
    is OutgoingContent.ReadChannelContent -> body.readFrom().readRemaining().readByteArray()
    is OutgoingContent.WriteChannelContent ->
        CoroutineScope(callContext).writer { body.writeTo(channel) }.channel.readRemaining().readByteArray()
    is OutgoingContent.ContentWrapper -> readFrameBody(body.delegate(), callContext)
    is OutgoingContent.ProtocolUpgrade -> throw GarlenexFrameTransportException("protocol upgrade cannot be framed")
}
