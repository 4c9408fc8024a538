/*
 * Pulls single values out of a JSON string using regex and brace counting, without building a
 * tree. Each extractor returns the first match for the key anywhere in the text, at any nesting
 * depth, or null. Patterns are built from the key and cached by pattern string, so repeated keys
 * reuse one compiled Regex.
 */
package com.garlenex.player.internal

import java.util.concurrent.ConcurrentHashMap

/**
 * 极简 JSON 解析工具，无外部依赖
 * 预编译并缓存 Regex，减少重复编译开销。
 */
internal object SimpleJsonParser {

    // 预编译并缓存正则，避免每次调用都 create Regex 对象
    private val regexCache = java.util.concurrent.ConcurrentHashMap<String, Regex>()
    private fun cachedRegex(pattern: String): Regex =
        regexCache[pattern] ?: Regex(pattern).also { regexCache.putIfAbsent(pattern, it) }

    fun extractString(json: String, key: String): String? {
        val regex = cachedRegex("\"$key\"\\s*:\\s*\"([^\"]*)\"")
        return regex.find(json)?.groupValues?.getOrNull(1)
    }

    fun extractInt(json: String, key: String): Int? {
        // A value starting with '-' does not match, and digits beyond Int range make toIntOrNull
        // return null.
        val regex = cachedRegex("\"$key\"\\s*:\\s*(\\d+)")
        return regex.find(json)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    fun extractFloat(json: String, key: String): Float? {
        val regex = cachedRegex("\"$key\"\\s*:\\s*([\\d.]+)")
        return regex.find(json)?.groupValues?.getOrNull(1)?.toFloatOrNull()
    }

    fun extractBoolean(json: String, key: String): Boolean? {
        val regex = cachedRegex("\"$key\"\\s*:\\s*(true|false)")
        return regex.find(json)?.groupValues?.getOrNull(1)?.toBooleanStrictOrNull()
    }

    fun extractStringList(json: String, key: String): List<String>? {
        val arrayRegex = cachedRegex("\"$key\"\\s*:\\s*\\[([^\\]]*)\\]")
        val arrayContent = arrayRegex.find(json)?.groupValues?.getOrNull(1) ?: return null
        if (arrayContent.isBlank()) return emptyList()
        val itemRegex = cachedRegex("\"([^\"]+)\"")
        // Empty "" items are dropped, because [^"]+ needs at least one character.
        return itemRegex.findAll(arrayContent).map { it.groupValues[1] }.toList()
    }

    /**
     * 提取布尔值 map，如 "capabilities": {"seek": true, "loop": false, ...}
     */
    fun extractBooleanMap(json: String, key: String): Map<String, Boolean>? {
        val objContent = extractJsonObject(json, key) ?: return null
        val itemRegex = cachedRegex("\"(\\w+)\"\\s*:\\s*(true|false)")
        val result = mutableMapOf<String, Boolean>()
        itemRegex.findAll(objContent).forEach { match ->
            result[match.groupValues[1]] = match.groupValues[2].toBoolean()
        }
        // An object with no boolean pairs gives null rather than an empty map.
        return result.ifEmpty { null }
    }

    /**
     * 提取 JSON 对象的原始字符串（按花括号配对，支持嵌套）。
     */
    fun extractJsonObject(json: String, key: String): String? {
        val keyIdx = json.indexOf("\"$key\"")
        if (keyIdx < 0) return null
        val startIdx = json.indexOf('{', keyIdx)
        if (startIdx < 0) return null

        val length = json.length
        var depth = 0
        var i = startIdx
        // For {"a":{"b":1}} the depth goes 1, 2, 1, 0, and the whole outer object is returned;
        // unbalanced input runs to the end and gives null.
        while (i < length) {
            when (json[i]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return json.substring(startIdx, i + 1)
                }
            }
            i++
        }
        return null
    }
}
