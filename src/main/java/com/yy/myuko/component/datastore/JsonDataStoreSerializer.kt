/*
 * Adapts a kotlinx.serialization KSerializer to DataStore's Okio serializer. readFrom decodes the
 * whole file as one UTF-8 JSON string, and writeTo encodes the value back the same way.
 */
package com.yy.myuko.component.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.okio.OkioSerializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import okio.BufferedSink
import okio.BufferedSource

/**
 * DataStore 的 JSON 序列化：用 [json] 读写 [serializer] 描述的值；读不出的文件报
 * [CorruptionException]，交给 DataStore 的损坏处理。
 */
class JsonDataStoreSerializer<T>(
    override val defaultValue: T,
    private val serializer: KSerializer<T>,
    private val json: Json,
) : OkioSerializer<T> {
    override suspend fun readFrom(source: BufferedSource): T = try {
        json.decodeFromString(serializer, source.readUtf8())
    } catch (e: SerializationException) {
        // A decode failure is wrapped so that DataStore's corruption handling takes over. Any
        // other exception from reading or decoding propagates as it is.
        throw CorruptionException("Cannot read JSON data store", e)
    }

    override suspend fun writeTo(t: T, sink: BufferedSink) {
        sink.writeUtf8(json.encodeToString(serializer, t))
    }
}
