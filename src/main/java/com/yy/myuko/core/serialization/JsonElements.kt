/*
 * Typed field reads on a JsonObject: each looks the key up and casts with as?, so a missing key or
 * an element of another kind gives null instead of throwing.
 */
package com.yy.myuko.core.serialization

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/* Lenient field reads: a missing field or one of another JSON type gives null. */

fun JsonObject.getStringOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Parses the primitive's text, so a quoted "12" gives 12, while 1.5 gives null.
 */
fun JsonObject.getIntOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

fun JsonObject.getFloatOrNull(key: String): Float? = (this[key] as? JsonPrimitive)?.floatOrNull

fun JsonObject.getJsonObjectOrNull(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.getJsonArrayOrNull(key: String): JsonArray? = this[key] as? JsonArray
