/*
 * Builds a list of per-model compat rules from the remote `cast.compat.models` JSON array and
 * folds every rule that matches a device over a base config. fromConfigs and parse turn raw text
 * into rules through ruleOrNull, which reads fields with the lenient helpers string and bool.
 * resolve then walks the rules in list order, so a later rule's non-null switches override an
 * earlier one's. Default holds no rules, so the merged table contains only the remote rules.
 */
package com.yy.myuko.feature.cast.compat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** per-model 兼容规则表。 */
data class CastModelTable(
    val rules: List<CastModelRule> = emptyList(),
) {
    /**
     * 基于 [base] 开关做 per-model 覆盖，返回最终的 [CastDeviceCompat]。
     *
     * 语义：
     *  - 所有命中的规则按顺序依次 merge，规则中非 null 的开关覆盖之前的值（last-non-null-wins）；
     *    命中规则在 `matched` 累积 id。
     *  - 配置开关（proxyExtension / uriRetry / proxyAlways / onlineConfirm）写回 config，
     *    其余开关（hls / metadata / dlnaFlags / directHttps）写在 [CastDeviceCompat] 上。
     */
    fun resolve(
        base: CastCompatConfig,
        manufacturer: String,
        modelName: String,
    ): CastDeviceCompat {
        // Config switches start from base, and the other compat fields start from
        // CastDeviceCompat's defaults.
        var compat = CastDeviceCompat(config = base)
        for (rule in rules) {
            if (!rule.matches(manufacturer, modelName)) continue
            // Example: rule A sets hls=true, and a later rule B sets hls=null and metadata=false;
            // the result is hls=true, metadata=false, with matched holding A then B.
            compat = CastDeviceCompat(
                config = compat.config.copy(
                    proxyExtension = rule.proxyExtension ?: compat.config.proxyExtension,
                    uriRetry = rule.uriRetry ?: compat.config.uriRetry,
                    proxyAlways = rule.proxyAlways ?: compat.config.proxyAlways,
                    onlineConfirm = rule.onlineConfirm ?: compat.config.onlineConfirm,
                ),
                hls = rule.hls ?: compat.hls,
                metadata = rule.metadata ?: compat.metadata,
                dlnaFlags = rule.dlnaFlags ?: compat.dlnaFlags,
                directHttps = rule.directHttps ?: compat.directHttps,
                matched = compat.matched + rule.id,
            )
        }
        return compat
    }

    companion object {
        /** 空模型表。 */
        val Default: CastModelTable = CastModelTable()

        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * 从 remote_configs 解析合并后的模型表：
         * Default 规则在前，远端 `cast.compat.models` 规则在后；
         * 多条规则命中时后者的非 null 开关覆盖前者。远端键缺失或为 `[]` 时仅剩 Default。
         */
        fun fromConfigs(configs: Map<String, String>): CastModelTable {
            // A missing key yields null, which parse turns into an empty table.
            val remote = parse(configs["cast.compat.models"])
            return CastModelTable(rules = Default.rules + remote.rules)
        }

        /**
         * 从 remote_configs 的 `cast.compat.models` 字段解析。
         * 空 / 解析失败 / 非 JSON 数组返回空表（故障安全，不抛异常）；
         * 单条规则缺失或非法时只该规则被丢弃（其余规则仍生效），最多取 200 条。
         */
        fun parse(raw: String?): CastModelTable {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return CastModelTable()
            // Parse errors and non-array roots such as an object both collapse to an empty table
            // instead of throwing.
            val arr = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonArray
                ?: return CastModelTable()
            // Non-object and invalid elements are dropped before take(200), so the cap counts only
            // valid rules, and the sequence stops reading once it has 200.
            val rules = arr.asSequence()
                .mapNotNull { elem -> (elem as? JsonObject)?.let(::ruleOrNull) }
                .take(200)
                .toList()
            return CastModelTable(rules)
        }

        private fun ruleOrNull(obj: JsonObject): CastModelRule? {
            // An empty mfr would match every manufacturer through contains, so the rule is
            // discarded.
            val mfr = string(obj, "mfr")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
            // A missing model gives an empty prefix, which matches every model of that
            // manufacturer.
            val model = string(obj, "model")?.trim()?.lowercase() ?: ""
            // With no id, mfr "Xiaomi" and model "MiTV" give the id "xiaomi/mitv", and no model
            // gives "xiaomi"; an explicit id keeps its case.
            val id = string(obj, "id")?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (model.isEmpty()) mfr else "$mfr/$model"
            return CastModelRule(
                id = id,
                mfr = mfr,
                modelPrefix = model,
                proxyAlways = bool(obj, "proxy_always"),
                proxyExtension = bool(obj, "proxy_ext"),
                uriRetry = bool(obj, "uri_retry"),
                onlineConfirm = bool(obj, "online_confirm"),
                hls = bool(obj, "hls"),
                metadata = bool(obj, "metadata"),
                dlnaFlags = bool(obj, "dlna_flags"),
                directHttps = bool(obj, "https"),
            )
        }

        private fun bool(obj: JsonObject, key: String): Boolean? {
            val prim = obj[key] as? JsonPrimitive ?: return null
            // Accepts JSON booleans, numbers 1/0, and case-insensitive strings such as " TRUE " or
            // "0"; anything else is null, meaning no override.
            return prim.booleanOrNull ?: when (prim.contentOrNull?.trim()?.lowercase()) {
                "true", "1" -> true
                "false", "0" -> false
                else -> null
            }
        }

        private fun string(obj: JsonObject, key: String): String? {
            val prim = obj[key] as? JsonPrimitive ?: return null
            // Non-string primitives yield null, so "mfr": 123 drops the whole rule.
            return if (prim.isString) prim.contentOrNull else null
        }
    }
}
