/*
 * Masks credential values in JSON bodies before they are logged. redact first checks that the body
 * starts with { or [ after leading whitespace. Bodies over LARGE_BODY_CHARS characters go to
 * redactLarge, which scans the raw text for "key": "value" pairs. Smaller bodies are parsed into a
 * tree and rebuilt by redactElement. Both paths decide sensitivity through isSensitiveKey and
 * shorten values through maskValue, and hand back the input unchanged when nothing was masked.
 */
package com.yy.myuko.api.logging

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON 请求体中敏感字段的脱敏
 *
 * 只处理貌似 JSON 对象/数组的正文：非 JSON 原样返回。
 * 解析失败同样原样返回
 */
object JsonBodyRedaction {

    // 敏感字段名（按小写比较）
    private val SENSITIVE_KEYS = setOf(
        "token", "accesstoken", "access_token", "refreshtoken", "refresh_token",
        "password", "pwd",
        "authorization", "secret", "sign",
        "ticket", "sessionid",
    )

    // 以 token / password / secret 结尾的字段一律视为敏感，覆盖未列举的凭据字段
    private val SENSITIVE_SUFFIXES = listOf("token", "password", "secret")

    private val json: Json = Json

    /**
     * Matching ignores case: "Access_Token" lowercases to the listed access_token, and "apiToken"
     * becomes "apitoken", which matches the "token" suffix.
     */
    fun isSensitiveKey(key: String): Boolean {
        val k = key.lowercase()
        if (k in SENSITIVE_KEYS) return true
        return SENSITIVE_SUFFIXES.any { k.endsWith(it) }
    }

    fun redact(text: String): String {
        val trimmed = text.trimStart()
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return text
        // The length test comes after the prefix test, so oversized non-JSON text is still
        // returned untouched, and large JSON never pays for a full parse.
        if (text.length > LARGE_BODY_CHARS) return redactLarge(text)
        val element = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return text
        var changed = false
        // The callback sets changed only when a scalar is masked, so a body with no sensitive
        // values is returned byte for byte rather than reserialized.
        val redacted = redactElement(element, false) { changed = true }
        return if (changed) redacted.toString() else text
    }

    private fun skipWhitespace(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /**
     * Given the index of an opening quote, returns the index of its closing quote, stepping over a
     * backslash and the character after it; for "a\"b" starting at 0 it returns 5, and an unclosed
     * string gives null.
     */
    private fun stringEnd(s: String, from: Int): Int? {
        var i = from + 1
        while (i < s.length) {
            when (s[i]) {
                '\\' -> i += 2
                '"' -> return i
                else -> i++
            }
        }
        return null
    }

    /**
     * 超大正文的低开销脱敏：不做整树解析，只在原串上找「敏感 key": "值」后就地把 string 值换成掩码。
     *
     * 只改敏感 string 值，其余字节原样拷贝（保留数字/bool/null 与结构）。
     * 敏感 key 下的非字符串字面量不做掩码。
     */
    internal fun redactLarge(text: String): String {
        val n = text.length
        val out = StringBuilder(n)
        var copied = 0
        var i = 0
        while (i < n) {
            if (text[i] != '"') { i++; continue }
            // An unterminated string stops the scan; masks already made are kept and the remainder
            // is copied verbatim at the end.
            val keyEnd = stringEnd(text, i) ?: break
            var j = skipWhitespace(text, keyEnd + 1)
            // A string not followed by ':' is a value or array element rather than a key, so
            // scanning resumes just after it.
            if (j >= n || text[j] != ':') { i = j; continue }
            j = skipWhitespace(text, j + 1)
            // Non-string values are skipped but scanning resumes at them, so keys inside a nested
            // object or array are still examined.
            if (j >= n || text[j] != '"') { i = j; continue }
            val valStart = j + 1
            val valEnd = stringEnd(text, j) ?: break
            val key = text.substring(i + 1, keyEnd)
            if (isSensitiveKey(key)) {
                // Copies up to and including the value's opening quote, then the mask and a new
                // closing quote, e.g. "pwd": "secret12345" becomes "pwd": "secr***".
                out.append(text, copied, valStart)
                out.append(maskValue(text.substring(valStart, valEnd)))
                out.append('"')
                copied = valEnd + 1
            }
            // Jumping past the value stops its text from being read as the next key.
            i = valEnd + 1
        }
        // copied stays 0 only when no pair was masked, because any masked value ends after index
        // 0.
        return if (copied == 0) text else out.append(text, copied, n).toString()
    }

    private const val LARGE_BODY_CHARS = 256 * 1024

    /**
     * Sensitivity passes down the tree: {"secret":{"x":[1,true]}} becomes
     * {"secret":{"x":["***","***"]}}, with numbers and booleans turned into strings. JsonNull is
     * itself a JsonPrimitive, so its branch must come before the primitive branch.
     */
    private fun redactElement(element: JsonElement, parentSensitive: Boolean, onRedact: () -> Unit): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { (key, value) -> redactElement(value, parentSensitive || isSensitiveKey(key), onRedact) })
        is JsonArray -> JsonArray(element.map { redactElement(it, parentSensitive, onRedact) })
        // 敏感字段的任意标量（string/number/bool）一律掩码；结构性 null 原样保留
        JsonNull -> element
        is JsonPrimitive -> if (parentSensitive) {
            onRedact()
            JsonPrimitive(maskValue(element.content))
        } else element
    }

    /**
     * Values longer than 8 characters keep their first 4, so "abcdefghij" becomes "abcd***";
     * shorter values become "***".
     */
    private fun maskValue(value: String): String = if (value.length > 8) "${value.take(4)}***" else "***"
}
