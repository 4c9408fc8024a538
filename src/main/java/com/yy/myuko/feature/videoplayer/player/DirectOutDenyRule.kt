/*
 * Matches a remote denylist string against the device's traits: entriesOf splits the raw text into
 * OR'ed entries, each made of whitespace-separated key=value conditions that must all hold.
 * matches answers whether any entry denies this device, decoderDenyPatterns pulls decoder= values
 * from entries whose other conditions hit, and kernelRulesJson wraps those values in a rules
 * object. An entry with a decoder= token never satisfies matches, since condMatches rejects that
 * key, so such entries only feed the pattern list.
 */
package com.yy.myuko.feature.videoplayer.player

import kotlinx.serialization.json.jsonArray

// 远端 denylist 条目的匹配。纯逻辑便于单测。
// raw 为单串或 JSON 字符串数组；条目之间以 `,` `;` 换行分隔（OR）。
// 条件形如 key=value：device/model/brand/soc 以 `*` 结尾走前缀匹配否则精确（均不区分大小写），
// sdk_min/sdk_max 限定 SDK 范围，decoder= 给出解码器模式。
object DirectOutDenyRule {

    // 从条目中取出 `decoder=` 的模式列表。条目还带其他条件时，仅当这些条件全部命中本设备才产出。
    fun decoderDenyPatterns(raw: String?, device: DirectOutDeviceTraits): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return entriesOf(raw).flatMap { entry ->
            val toks = entry.trim().takeIf { it.isNotEmpty() }?.split(Regex("\\s+")).orEmpty()
            val decs = toks.filter { condKey(it) == "decoder" }
            val scope = toks.filter { condKey(it) != "decoder" }
            // Example: decoder=x soc=abc yields x only on a device whose socs include abc.
            val regexes = decs.map { condValue(it) }
            when {
                // 没有 decoder= 条件
                regexes.isEmpty() -> emptyList()
                // decoder= 空值 → 整条跳过
                regexes.any { it.isEmpty() } -> emptyList()
                // 其他条件有任一不命中本设备 → 跳过
                !scope.all { condMatches(it, device) } -> emptyList()
                else -> regexes
            }
        }.distinct()
    }

    // raw 归一到条目列表：trim 后若 `[` 起首按 JSON 数组解析，失败或否则当单串；再按 `,;\n` 拆分。
    internal fun entriesOf(raw: String): List<String> {
        val t = raw.trim()
        // Text that starts with [ but is not valid JSON falls back to the whole string as one
        // entry, while [] parses to no entries at all.
        val list = (if (t.startsWith('[')) jsonStrings(t) else null) ?: listOf(t)
        // JSON elements are split again, so ["a,b"] gives two entries.
        return list.flatMap { it.split(',', ';', '\n') }
    }

    // 解析 JSON 数组成字符串列表（忽略非字符串元素）；非数组或解析失败返回 null。
    private fun jsonStrings(t: String): List<String>? = runCatching {
        kotlinx.serialization.json.Json.parseToJsonElement(t).jsonArray.mapNotNull {
            (it as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { p -> p.isString }?.content
        }
    }.getOrNull()

    // 空 entry 永不命中；否则其中所有条件都须命中本设备。
    private fun entryMatches(entry: String, d: DirectOutDeviceTraits): Boolean {
        if (entry.isEmpty()) return false
        val tokens = entry.split(Regex("\\s+"))
        if (tokens.isEmpty()) return true
        return tokens.all { tok -> condMatches(tok, d) }
    }

    private fun condKey(token: String): String = token.substringBefore('=', "").trim().lowercase()

    /**
     * Splits at the first =, so the value may itself contain =.
     */
    private fun condValue(token: String): String = token.substringAfter('=', "").trim()

    private fun condMatches(token: String, device: DirectOutDeviceTraits): Boolean {
        val value = condValue(token)
        // A token without = or with nothing after it never matches, which fails its whole entry.
        if (value.isEmpty()) return false
        return when (condKey(token)) {
            "device" -> textMatches(value, device.device)
            "model" -> textMatches(value, device.model)
            "brand" -> device.brands.any { textMatches(value, it) }
            "soc" -> device.socs.any { textMatches(value, it) }
            "sdk_min" -> value.toIntOrNull()?.let { device.sdk >= it } == true
            "sdk_max" -> value.toIntOrNull()?.let { device.sdk <= it } == true
            else -> false
        }
    }

    // 文本匹配：以 `*` 结尾走前缀，否则精确，大小写不敏感；实际值为空白时不命中。
    private fun textMatches(pattern: String, actual: String): Boolean {
        if (actual.isBlank()) return false
        // A bare * matches any non-blank value.
        if (pattern.endsWith('*')) return actual.startsWith(pattern.dropLast(1), ignoreCase = true)
        return actual.equals(pattern, ignoreCase = true)
    }

    // decoder 模式列表组装成 kernel 规则 JSON:
    //   {"version":1,"rules":[{"decoder":"<regex>","mode":""},...]}
    fun kernelRulesJson(patterns: List<String>): String? {
        // Each rule carries an empty mode, and the pattern text is passed through unchanged.
        if (patterns.isEmpty()) return null
        return kotlinx.serialization.json.buildJsonObject {
            put("version", kotlinx.serialization.json.JsonPrimitive(1))
            put(
                "rules",
                kotlinx.serialization.json.JsonArray(
                    patterns.map { dec ->
                        kotlinx.serialization.json.buildJsonObject {
                            put("decoder", kotlinx.serialization.json.JsonPrimitive(dec))
                            put("mode", kotlinx.serialization.json.JsonPrimitive(""))
                        }
                    },
                ),
            )
        }.toString()
    }

    fun matches(raw: String?, device: DirectOutDeviceTraits): Boolean {
        if (raw.isNullOrBlank()) return false
        // Example: model=Mi* sdk_max=28 denies a model such as MI 9 on SDK 28 or lower.
        return entriesOf(raw).any { entryMatches(it.trim(), device) }
    }
}
