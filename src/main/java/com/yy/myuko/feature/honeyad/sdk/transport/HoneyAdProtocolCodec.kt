package com.yy.myuko.feature.honeyad.sdk.transport

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal val defaultHoneyAdJson: Json = Json {
    // Payloads carrying extra fields still decode, and polymorphic types are tagged by a "type"
    // field.
    ignoreUnknownKeys = true
    encodeDefaults = true
    classDiscriminator = "type"
}

private val optionsSerializer: KSerializer<Map<String, String>> =
    MapSerializer(String.serializer(), String.serializer())
