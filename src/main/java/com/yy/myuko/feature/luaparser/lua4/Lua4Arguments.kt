/*
 * Converts Lua argument values into Kotlin strings, longs, header maps, string modes and AES
 * padding choices for the Lua 4.x host bindings. Each helper either throws a descriptive
 * IllegalArgumentException or returns null, so callers can fall back to their own defaults.
 */
@file:JvmName("Lua4SupportKt")

package com.yy.myuko.feature.luaparser.lua4

import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaValue
import java.util.Locale

/**
 * Accepts integers as they are and numeric strings such as "1500"; text like "1.5" or "abc" and
 * any other type give null.
 */
internal fun LuaValue.asLongOrNull(): Long? {
    return when (this) {
        is LuaInteger -> value
        is LuaString -> value.toLongOrNull()
        else -> null
    }
}

/**
 * Coerces integers to decimal text, so 42 becomes "42"; an index past the list end throws
 * "missing", while an explicit nil or a table throws a type error.
 */
internal fun List<LuaValue>.requireString(index: Int, name: String): String {
    return when (val value = getOrNull(index)) {
        is LuaString -> value.value
        is LuaInteger -> value.value.toString()
        null -> throw IllegalArgumentException("缺少参数：$name")
        else -> throw IllegalArgumentException("参数 '$name' 期望 string，但实际为：${value::class.simpleName}")
    }
}

/**
 * Returns null unless this is a table whose "header" entry is a table; booleans become "true" or
 * "false".
 */
internal fun LuaValue.parseHeadersFromHttpOptions(): Map<String, String>? {
    val options = this as? LuaTable ?: return null
    val headers = options.getString("header") as? LuaTable ?: return null
    return headers.toStringKeyMap().mapValues { (_, value) ->
        when (value) {
            is LuaString -> value.value
            is LuaInteger -> value.value.toString()
            is LuaBoolean -> value.value.toString()
            else -> value.toString()
        }
    }
}

internal fun LuaValue.parseModeFromOptions(): Lua4StringMode? {
    val options = this as? LuaTable ?: return null
    // Matching ignores case, so "UTF8" selects Utf8; unknown names return null.
    return when ((options.getString("mode") as? LuaString)?.value?.lowercase(Locale.ROOT)) {
        "utf8" -> Lua4StringMode.Utf8
        "byte" -> Lua4StringMode.Byte
        else -> null
    }
}

internal fun LuaValue.parsePaddingFromOptions(): Lua4AesPadding? {
    val options = this as? LuaTable ?: return null
    // Only "pkcs7", in any case, is recognised; every other value returns null.
    return when ((options.getString("padding") as? LuaString)?.value?.uppercase(Locale.ROOT)) {
        "PKCS7" -> Lua4AesPadding.PKCS7
        else -> null
    }
}
