/*
 * Converts Honey ad data to and from JSON strings: options maps and typed request sessions go out,
 * ad and ad-source events come back. The default codec runs every conversion through one Json
 * configuration, so unknown keys, defaults and the type key are handled the same in every call.
 */
package com.yy.myuko.feature.honeyad.sdk.transport

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets host events carry extra fields without failing to decode; encodeDefaults
 * writes default-valued properties so the host gets every field; polymorphic subtypes are told
 * apart by a "type" key.
 */
internal val defaultHoneyAdJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    classDiscriminator = "type"
}

/**
 * Flat string-to-string object: mapOf("a" to "1") encodes as {"a":"1"}.
 */
private val optionsSerializer: KSerializer<Map<String, String>> =
    MapSerializer(String.serializer(), String.serializer())

/** Encodes what goes to the Honey host and decodes what it reports, as JSON. */
interface HoneyAdProtocolCodec {
    fun encodeOptions(options: Map<String, String>): String

    // The session type is generic, so each encoder builds its serializer from the request
    // serializer; type erasure leaves no runtime type to pick it from.
    fun encodeRewardSession(session: HoneyAdRequestSession<HoneyRewardAdRequest>): String

    fun encodeInterstitialSession(session: HoneyAdRequestSession<HoneyInterstitialAdRequest>): String

    fun encodeSplashSession(session: HoneyAdRequestSession<HoneySplashAdRequest>): String

    // Each decode throws SerializationException when the text is not valid JSON for the target
    // event type.
    fun decodeRewardEvent(json: String): HoneyRewardAdEvent

    fun decodeInterstitialEvent(json: String): HoneyInterstitialAdEvent

    fun decodeSplashEvent(json: String): HoneySplashAdEvent

    fun decodeSourceEvent(json: String): HoneyAdSourceEvent
}

/** [HoneyAdProtocolCodec] over [json] (by default [defaultHoneyAdJson]). */
class DefaultHoneyAdProtocolCodec(private val json: Json = defaultHoneyAdJson) : HoneyAdProtocolCodec {
    override fun encodeOptions(options: Map<String, String>): String = json.encodeToString(optionsSerializer, options)

    override fun encodeRewardSession(session: HoneyAdRequestSession<HoneyRewardAdRequest>): String =
        json.encodeToString(HoneyAdRequestSession.serializer(HoneyRewardAdRequest.serializer()), session)

    override fun encodeInterstitialSession(session: HoneyAdRequestSession<HoneyInterstitialAdRequest>): String =
        json.encodeToString(HoneyAdRequestSession.serializer(HoneyInterstitialAdRequest.serializer()), session)

    override fun encodeSplashSession(session: HoneyAdRequestSession<HoneySplashAdRequest>): String =
        json.encodeToString(HoneyAdRequestSession.serializer(HoneySplashAdRequest.serializer()), session)

    /**
     * this.json is the configured Json; the parameter named json is the raw input text.
     */
    override fun decodeRewardEvent(json: String): HoneyRewardAdEvent =
        this.json.decodeFromString(HoneyRewardAdEvent.serializer(), json)

    override fun decodeInterstitialEvent(json: String): HoneyInterstitialAdEvent =
        this.json.decodeFromString(HoneyInterstitialAdEvent.serializer(), json)

    override fun decodeSplashEvent(json: String): HoneySplashAdEvent =
        this.json.decodeFromString(HoneySplashAdEvent.serializer(), json)

    override fun decodeSourceEvent(json: String): HoneyAdSourceEvent =
        this.json.decodeFromString(HoneyAdSourceEvent.serializer(), json)
}
