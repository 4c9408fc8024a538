/*
 * Serves scripts' host calls: HTTP over a Ktor client that blocks the calling thread, conversion
 * between Lua values and kotlinx JSON trees, digests, HMAC, AES-CBC and base64 from the JDK, and
 * toasts that are only logged. The object holds no mutable state; all behaviour beyond the
 * defaults comes from the optional hooks passed to the constructor. Every request goes through
 * exchange, which runs the probe, the request, the status validator, the body read and the fault
 * injector in that order. GET alone may also be routed through the policy.
 */
package com.yy.myuko.feature.luaparser.lua4

import co.touchlab.kermit.Logger
import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaKeyValueField
import com.yy.myuko.feature.luaparser.LuaNil
import com.yy.myuko.feature.luaparser.LuaNumber
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaArrayField
import com.yy.myuko.feature.luaparser.LuaValue
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's [Lua4Host]: HTTP through [client] (blocking the script's thread), JSON through
 * kotlinx.serialization, digests and AES through the JDK.
 */
class DefaultLua4Host(
    private val client: HttpClient,
    private val responseValidator: ((host: String, code: Int) -> Unit)? = null,
    private val fixedHeaders: Map<String, String> = emptyMap(),
    private val policy: Lua4HttpGetPolicy? = null,
    private val responseFaultInjector: Lua4HttpFaultInjector? = null,
    private val blockingCallProbe: (() -> Unit)? = null,
) : Lua4Host {

    override fun httpGet(url: String, headers: Map<String, String>): String {
        // Merging with '+' lets a script header replace a fixed header of the same name.
        val fetch = { exchange("GET", url) { client.get(url) { headers(fixedHeaders + headers) } } }
        // When there is no policy, or the policy returns null, the request is fetched here
        // directly. The policy receives the same URL and merged headers, and decides itself
        // whether to call fetch.
        return policy?.get(url, fixedHeaders + headers, fetch) ?: fetch()
    }

    /**
     * POST bypasses the policy and always goes straight to exchange.
     */
    override fun httpPost(url: String, body: String, headers: Map<String, String>): String =
        exchange("POST", url) {
            client.post(url) {
                headers(fixedHeaders + headers)
                setBody(body)
            }
        }

    private fun io.ktor.client.request.HttpRequestBuilder.headers(values: Map<String, String>) =
        values.forEach { (name, value) -> header(name, value) }

    private fun exchange(method: String, url: String, call: suspend () -> HttpResponse): String {
        // Runs on the calling thread before it blocks.
        blockingCallProbe?.invoke()
        // runBlocking holds the current thread until the whole body is read.
        val body = runBlocking {
            val response = call()
            // The validator sees the host part of the URL and the status code before the body is
            // read. An exception it throws leaves this method without a result.
            responseValidator?.invoke(Url(url).host, response.status.value)
            response.bodyAsText()
        }
        // The injector may replace the body text; null keeps the response as received.
        return responseFaultInjector?.inject(method, url, body) ?: body
    }

    override fun jsonEncode(value: LuaValue): String = toJson(value).toString()

    private fun toJson(value: LuaValue): JsonElement = when (value) {
        is LuaString -> JsonPrimitive(value.value)
        is LuaInteger -> JsonPrimitive(value.value)
        is LuaNumber -> JsonPrimitive(value.value)
        is LuaBoolean -> JsonPrimitive(value.value)
        is LuaTable -> {
            val keyed = value.toStringKeyMap()
            // A table becomes a JSON array only when it has no keyed field with a non-nil value.
            // For example, {10, 20} gives [10,20] and an empty table gives [].
            if (keyed.isEmpty() && value.fields.none { it is LuaKeyValueField && it.value != LuaNil }) {
                JsonArray(value.arrayValues().map(::toJson))
            } else {
                JsonObject(
                    buildMap {
                        // Otherwise the positional values become keys "1", "2", and so on. Values
                        // past the first nil (the border) are left out, here as in the array case.
                        value.arrayValues().forEachIndexed { index, item -> put((index + 1).toString(), toJson(item)) }
                        value.fields.forEach { field ->
                            if (field is LuaKeyValueField && field.value != LuaNil && field.key !is LuaString) {
                                put(field.key.toJsonKey(), toJson(field.value))
                            }
                        }
                        // String keys are written last, so they override earlier keys with the
                        // same text. For example, {10, ["1"]="x"} gives {"1":"x"}.
                        keyed.forEach { (key, item) -> put(key, toJson(item)) }
                    },
                )
            }
        }
        else -> JsonNull
    }

    /**
     * A number key uses Double.toString, so 1.5 gives "1.5". Any other key type uses its
     * toString().
     */
    private fun LuaValue.toJsonKey(): String = when (this) {
        is LuaInteger -> value.toString()
        is LuaNumber -> value.toString()
        is LuaBoolean -> value.toString()
        else -> toString()
    }

    override fun jsonDecode(text: String): Lua4JsonDecodeResult = try {
        // A successful parse fills the value and text.length + 1 and leaves the error empty. Any
        // exception instead gives null, null and the exception's message, or a fixed text when it
        // has none.
        Lua4JsonDecodeResult(fromJson(Json.parseToJsonElement(text)), text.length + 1, null)
    } catch (error: Exception) {
        Lua4JsonDecodeResult(null, null, error.message ?: "json decode error")
    }

    private fun fromJson(element: JsonElement): LuaValue = when (element) {
        is JsonNull -> LuaNil
        is JsonPrimitive -> when {
            // Quoted text is checked first, so "true" in quotes stays a string.
            element.isString -> LuaString(element.content)
            element.booleanOrNull != null -> LuaBoolean(element.booleanOrNull!!)
            // Integral numbers that fit in a Long become integers. Others, such as 1.5 or 1e3,
            // become doubles, so 1e3 gives 1000.0.
            element.longOrNull != null -> LuaInteger(element.longOrNull!!)
            else -> LuaNumber(element.content.toDouble())
        }
        is JsonArray -> LuaTable.of(element.map { LuaArrayField(fromJson(it)) })
        is JsonObject -> LuaTable.of(
            element.entries.filter { it.value !is JsonNull }.map { (key, item) -> LuaKeyValueField(LuaString(key), fromJson(item)) },
        )
    }

    /**
     * The text is hashed as UTF-8 bytes, and the digest comes out in lowercase hex.
     */
    override fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).toHex()

    override fun hmacSha1(key: String, message: String): String = hmac("HmacSHA1", key, message)

    override fun hmacSha256(key: String, message: String): String = hmac("HmacSHA256", key, message)

    private fun hmac(algorithm: String, key: String, message: String): String {
        val mac = Mac.getInstance(algorithm)
        // The key string's UTF-8 bytes are used as the raw HMAC key.
        mac.init(SecretKeySpec(key.toByteArray(), algorithm))
        return mac.doFinal(message.toByteArray()).toHex()
    }

    /** Decrypts base64 [data] and reads the plain bytes as UTF-8. */
    override fun aes128CbcDecrypt(key: String, iv: String, data: String, padding: Lua4AesPadding): String =
        String(aes(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(data.trim())))

    /** Encrypts the UTF-8 bytes of [data], giving base64. */
    override fun aes128CbcEncrypt(key: String, iv: String, data: String, padding: Lua4AesPadding): String =
        Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.toByteArray()))

    /**
     * Both directions use CBC with PKCS5 padding, and the key and IV are the UTF-8 bytes of the
     * given strings. A 16-character ASCII key thus gives AES-128, and the JDK rejects an IV that
     * is not 16 bytes.
     */
    private fun aes(mode: Int, key: String, iv: String): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        }

    override fun base64Encode(input: String, mode: Lua4StringMode): String =
        Base64.getEncoder().encodeToString(input.toByteArray(mode.charset()))

    override fun base64Decode(input: String, mode: Lua4StringMode): String =
        String(Base64.getDecoder().decode(input.trim()), mode.charset())

    /**
     * In Byte mode each character from 0 to 255 maps to one byte through ISO-8859-1; every other
     * mode uses UTF-8.
     */
    private fun Lua4StringMode.charset() = if (this == Lua4StringMode.Byte) Charsets.ISO_8859_1 else Charsets.UTF_8

    /**
     * Nothing is shown on screen; the text and duration only go to the log.
     */
    override fun toast(info: String, duration: Long) {
        logger.i { "toast ($duration ms): $info" }
    }

    /**
     * Each byte gives two lowercase hex digits, and negative bytes print unsigned, so -1 gives
     * "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private companion object {
        val logger = Logger.withTag("DefaultLua4Host")
    }
}
