/*
 * Strips secrets and personal identifiers from diagnostic text before it is logged. `secrets`
 * first builds a `Prescan` to choose which passes can match. It then runs them in a fixed order:
 * Authorization and bearer credentials, cookies, JSON and escaped-JSON fields, the hand-written
 * `name=value` scanner, percent-encoded pairs, IMEI numbers, request IDs and phone numbers. Every
 * name-based pass asks the same question through `nameWords`, `isSecretName` and
 * `looksLikeSecretValue`. Later passes see the markers inserted by earlier ones, so their order
 * matters.
 */
package com.yy.myuko.shared.data.diag

import com.yy.myuko.core.platform.LogRedact

object DiagRedact {

    /**
     * Matches an 11-digit number starting 1[3-9], optionally led by +86, 0086 or 86 and a dash or
     * space; the digit lookarounds reject it inside a longer digit run, so "213812345678" is left
     * alone.
     */
    private val Phone = Regex("""(?<![0-9])(?:(?:\+|00)?86[- ]?)?1[3-9][0-9]{9}(?![0-9])""")
    /**
     * Group 1 is the key and group 2 the value: a quoted string with escapes, a number, or a flat
     * array (no nested ']').
     */
    private val JsonField = Regex("""\"([A-Za-z][A-Za-z0-9_\-]{0,63})\"\s*:\s*(\"(?:[^\"\\]|\\.)*\"|-?[0-9]+(?:\.[0-9]+)?|\[[^\]]*])""")
    /**
     * Same idea for JSON embedded inside a string, where quotes appear as \"; values are escaped
     * strings or integers only.
     */
    private val EscapedJsonField = Regex("""\\\"([A-Za-z][A-Za-z0-9_\-]{0,63})\\\"\s*:\s*(\\\"(?:[^\"\\]|\\[^\"])*\\\"|-?[0-9]+)""")
    /**
     * Group 2 is an encoded '=' (%3D); the value stops at a delimiter or an encoded '&' (%26) or
     * '?' (%3F). The name may follow a percent escape, so "x%26token%3Dabc" finds `token`.
     */
    private val EncodedNamedValue = Regex(
        """(?:(?<=%[0-9A-Fa-f]{2})|(?<![A-Za-z0-9_%]))([A-Za-z][A-Za-z0-9_\-]{0,63})(%3[Dd])((?:[^\s&\"',;|)\]}#%]|%(?!26|3[Ff])[0-9A-Fa-f]{2})+)""",
    )
    /**
     * A 15-digit run not touching letters, digits, '_' or '.'; matches are filtered again by
     * prefix and Luhn in `secrets`.
     */
    private val BareImei = Regex("""(?<![0-9A-Za-z_.])[0-9]{15}(?![0-9A-Za-z_.])""")
    /**
     * After the header name, masks either a Bearer/Basic scheme plus its credential (optionally
     * quoted or bracketed) or any run up to whitespace, ',' or ';'.
     */
    private val Authorization = Regex("""(?i)\b(?:proxy-)?authorization\s*[:=]\s*(?:[\"'\[]?(?:bearer|basic)\s+[^\s,;\"'\]]+[\"'\]]?|[^\s,;]+)""")
    private val Bearer = Regex("""(?i)\bbearer\s+[^\s,;\"'\]]+""")
    private val RequestId = Regex("""(?i)\b(?:x[-_]?request[-_]?id|request[-_]?id|trace[-_]?id)\b\s*[:=]\s*[^\s,;]+""")
    /**
     * Everything after the colon up to the end of the line is treated as cookie data.
     */
    private val Cookie = Regex("""(?i)\b(?:set-)?cookie\s*:\s*[^\n]+""")
    /**
     * Values shaped like identifiers, e.g. "user_id_2024" or "com.app.v2", are never judged to be
     * secrets by `looksLikeSecretValue`.
     */
    private val SnakeCase = Regex("""[a-z][a-z0-9]*(?:_[a-z0-9]+)+""")
    private val Dotted = Regex("""[A-Za-z0-9_\-]+(?:\.[A-Za-z0-9_\-]+)+""")

    private val SECRET_LAST_WORDS = setOf(
        "token", "tokens", "secret", "password", "passwd", "pwd", "sign",
        "sig", "signature", "ticket", "auth", "authorization", "credential", "credentials",
        "cookie", "phone", "mobile", "tel", "session", "sid", "imei", "meid", "imsi",
        "iccid", "oaid", "ssaid",
    )
    /**
     * Catches names that did not split into words, e.g. "apikey", while "apiKey" splits into api +
     * key and is caught by `KEY_QUALIFIERS`.
     */
    private val SECRET_COMPOUND_WORDS = setOf("apikey", "appkey", "secretkey", "accesskey", "authkey", "privatekey", "androidid", "sessionid", "signkey")
    /**
     * Matched only as a strict suffix, so "accesstoken" hits; the bare words are already in
     * `SECRET_LAST_WORDS`.
     */
    private val SECRET_SUFFIXES = listOf("token", "secret", "password", "passwd", "signature", "ticket")
    private val KEY_QUALIFIERS = setOf("api", "app", "secret", "access", "auth", "private", "sign", "ws", "tx", "session", "client", "master", "aes", "encrypt", "encryption", "zq")
    private val IMEI_TAC_PREFIXES = setOf("01", "35", "86", "99")

    private fun isWordChar(c: Char): Boolean =
        (c in 'A'..'Z') || (c in 'a'..'z') || (c in '0'..'9') || c == '_'

    private fun isNameChar(c: Char): Boolean = isWordChar(c) || c == '-'

    /**
     * Only the last word, and for "key"/"id" the word before it, decides. For example [x, auth,
     * token] and [api, key] are secret, while [user, id] is not.
     */
    private fun isSecretName(words: List<String>): Boolean {
        val last = words.lastOrNull() ?: return false
        if (last in SECRET_LAST_WORDS || last in SECRET_COMPOUND_WORDS) return true
        for (suffix in SECRET_SUFFIXES) if (last.length > suffix.length && last.endsWith(suffix)) return true
        val qualifier = words.getOrNull(words.size - 2) ?: return false
        return (last == "key" && qualifier in KEY_QUALIFIERS) || (last == "id" && (qualifier == "android" || qualifier == "session"))
    }

    /**
     * Quotes and backslashes are trimmed from both ends. The value needs at least 16 chars, a
     * letter and a digit, and must not be snake_case or dotted. So "a1i7z9g9m8a1f3s3" is secret,
     * but "1234567890123456" (no letter) is not.
     */
    private fun looksLikeSecretValue(value: String): Boolean {
        val body = value.trim('"', '\'', '\\')
        if (body.length < 16) return false
        var sawLetter = false
        for (ch in body) {
            if (ch.isLetter()) {
                sawLetter = true
                break
            }
        }
        if (!sawLetter) return false
        for (ch in body) {
            if (ch.isDigit()) return !SnakeCase.matches(body) && !Dotted.matches(body)
        }
        return false
    }

    // Luhn checksum over a string of ASCII digits.
    private fun luhnOk(digits: String): Boolean {
        // Doubles every second digit from the right and subtracts 9 when the result exceeds 9.
        // "79927398713" sums to 70 and passes; the input must be digits only.
        var sum = 0
        var i = 0
        for (c in digits.reversed()) {
            var d = c - '0'
            if (i % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            i++
        }
        return sum % 10 == 0
    }

    // Masks values of `name=value` / `name: value` pairs whose name looks secret.
    // `floor` keeps names from reaching back into text that was already examined.
    private fun maskNamedValues(text: String): String {
        // The output buffer is created only on the first mask, and `flushed` marks how much input
        // has been copied. So "user=bob token=abc1 x" becomes "user=bob token=*** x", and unmasked
        // text is returned as the same string.
        val n = text.length
        var out: StringBuilder? = null
        var flushed = 0
        var i = 0
        var floor = 0
        while (i < n) {
            val eq = text[i]
            if (eq != '=' && eq != ':') { i++; continue }
            val after = i + 1
            var wordEnd = i
            // Allows spaces before the separator, as in "token = abc", without crossing `floor`.
            while (wordEnd > floor && text[wordEnd - 1].isWhitespace()) wordEnd--
            var wordStart = wordEnd
            while (wordStart > 0 && isNameChar(text[wordStart - 1])) wordStart--
            wordStart = maxOf(wordStart, floor)
            var nameStart = -1
            var c = wordStart
            while (c < wordEnd) {
                // The name is the first ASCII letter that starts a word and lies within 64 chars
                // of the separator, the same length the regex passes allow.
                if (wordEnd - c <= 64 && (text[c].isAsciiLetter()) && nameStartOk(text, c)) { nameStart = c; break }
                c++
            }
            if (nameStart < 0) { i = after; continue }
            var valueStart = after
            while (valueStart < n && text[valueStart].isWhitespace()) valueStart++
            if (valueStart >= n) { i = after; continue }
            val first = text[valueStart]
            // An empty value such as "token=&" is skipped; quotes are excluded here so quoted
            // values go on to be masked whole.
            if (first != '"' && first != '\'' && first in "&\"',;|)]}#") { i = after; continue }
            val name = text.substring(nameStart, wordEnd)
            val words = nameWords(name)
            // A bare "key" says nothing by itself, so the value's shape decides, judged over a
            // bounded window.
            val secret = if (words.size == 1 && words[0] == "key") {
                looksLikeSecretValue(valueWindow(text, valueStart))
            } else isSecretName(words)
            if (!secret) { floor = wordEnd; i = after; continue }
            if (out == null) out = StringBuilder(n)
            out.append(text, flushed, valueStart).append("***")
            // Resuming after the value keeps any ':' or '=' inside it from being scanned as new
            // pairs.
            flushed = valueEnd(text, valueStart)
            floor = flushed
            i = flushed
        }
        return if (out == null) text else out.append(text, flushed, n).toString()
    }

    private fun Char.isAsciiLetter(): Boolean = (this in 'A'..'Z') || (this in 'a'..'z')

    /**
     * Rejects starts in mid-word. A preceding '-' is accepted only when no word char comes before
     * it, so in "a-b" the name cannot start at 'b'.
     */
    private fun nameStartOk(text: String, index: Int): Boolean {
        if (index == 0) return true
        val c = text[index - 1]
        if (isWordChar(c)) return false
        return c != '-' || index < 2 || !isWordChar(text[index - 2])
    }

    // Splits a name into lowercase words on '-', '.', '_' and camelCase boundaries.
    private fun nameWords(name: String): List<String> {
        // Empty segments from repeated separators are dropped. "XMLHttpToken" splits at the
        // acronym end and the case change into [xml, http, token].
        val words = ArrayList<String>(4)
        var start = 0
        for (i in name.indices) {
            val c = name[i]
            if (c == '-' || c == '.' || c == '_') {
                if (i > start) words.add(name.substring(start, i).lowercase())
                start = i + 1
                continue
            }
            if (i > start && c in 'A'..'Z') {
                val prev = name[i - 1]
                val lowerToUpper = (prev in 'a'..'z') || (prev in '0'..'9')
                val acronymEnd = (prev in 'A'..'Z') && i + 1 < name.length && name[i + 1] in 'a'..'z'
                if (lowerToUpper || acronymEnd) {
                    words.add(name.substring(start, i).lowercase())
                    start = i
                }
            }
        }
        if (name.length > start) words.add(name.substring(start).lowercase())
        return words
    }

    /**
     * Shared rule for the regex passes; `maskNamedValues` applies the same rule inline but with a
     * capped value window.
     */
    private fun shouldMask(name: String, value: String): Boolean {
        val words = nameWords(name)
        return if (words.size == 1 && words[0] == "key") looksLikeSecretValue(value) else isSecretName(words)
    }

    /**
     * A quoted value ends after its closing quote, or at a newline or the end if unclosed. An
     * unquoted value ends at whitespace or a delimiter.
     */
    private fun valueEnd(text: String, valueStart: Int): Int {
        val first = text[valueStart]
        var i = valueStart + 1
        if (first == '"' || first == '\'') {
            while (i < text.length && text[i] != first && text[i] != '\n') i++
            return if (i < text.length && text[i] == first) i + 1 else i
        }
        while (i < text.length && !text[i].isWhitespace() && text[i] !in "&\"',;|)]}#") i++
        return i
    }

    /**
     * Same bounds as `valueEnd`, but the scan is capped at 512 chars (513 with the opening quote).
     * A value cut at the cap comes back without its closing quote.
     */
    private fun valueWindow(text: String, valueStart: Int): String {
        val first = text[valueStart]
        var i = valueStart + 1
        if (first == '"' || first == '\'') {
            val scanLimit = minOf(text.length, valueStart + 513)
            while (i < scanLimit && text[i] != first && text[i] != '\n') i++
            val end = if (i < text.length && text[i] == first) i + 1 else i
            return text.substring(valueStart, end)
        }
        val scanLimit = minOf(text.length, valueStart + 512)
        i = valueStart
        while (i < scanLimit && !text[i].isWhitespace() && text[i] !in "&\"',;|)]}#") i++
        return text.substring(valueStart, i)
    }

    /**
     * Secrets are masked first, then the text is passed to `LogRedact.text`.
     */
    fun line(text: String): String = LogRedact.text(secrets(text))

    fun secrets(text: String): String {
        if (text.isEmpty()) return text
        val pre = Prescan.of(text)
        // With no ':', '=' or '%' and no run of 11 or more digits, every pass except `Bearer`
        // needs a separator or a long digit run, so only bearer tokens can match.
        if (!pre.colon && !pre.equals && !pre.percent && pre.maxDigitRun < 11) {
            return if (text.contains("bearer", ignoreCase = true)) Bearer.replace(text, "[credential]") else text
        }
        var result = text
        // Runs before `Bearer` so the header name and credential collapse into one marker.
        if ((pre.colon || pre.equals) && result.contains("authorization", ignoreCase = true)) result = Authorization.replace(result, "[credential]")
        if (result.contains("bearer", ignoreCase = true)) result = Bearer.replace(result, "[credential]")
        // Cookie and both JSON passes need a ':', so they are skipped without one.
        if (result.indexOf(':') >= 0) {
            if (result.contains("cookie", ignoreCase = true)) result = Cookie.replace(result, "[cookie]")
            if (result.indexOf('"') >= 0) {
                result = JsonField.replace(result) { match ->
                    val name = match.groupValues[1]
                    val value = match.groupValues[2]
                    // Masked fields are rewritten compactly with a quoted marker whatever their
                    // original type, so "pin": 1234 becomes "pin":"***".
                    if (shouldMask(name, value)) "\"$name\":\"***\"" else match.value
                }
            }
            if (result.contains("\\\"")) {
                result = EscapedJsonField.replace(result) { match ->
                    val name = match.groupValues[1]
                    val value = match.groupValues[2]
                    if (shouldMask(name, value)) "\\\"$name\\\":\\\"***\\\"" else match.value
                }
            }
        }
        if (result.indexOf(':') >= 0 || result.indexOf('=') >= 0) result = maskNamedValues(result)
        // `ignoreCase` also admits the lowercase "%3d" that `EncodedNamedValue` accepts.
        if (result.contains("%3D", ignoreCase = true)) {
            result = EncodedNamedValue.replace(result) { match ->
                val name = match.groupValues[1]
                val separator = match.groupValues[2]
                val value = match.groupValues[3]
                if (shouldMask(name, value)) "$name$separator***" else match.value
            }
        }
        if (pre.maxDigitRun >= 15) {
            // Only 15-digit runs that start with a listed prefix and pass Luhn are replaced; other
            // long numbers stay.
            result = BareImei.replace(result) { match ->
                if (match.value.take(2) in IMEI_TAC_PREFIXES && luhnOk(match.value)) "[imei]" else match.value
            }
        }
        if ((result.indexOf(':') >= 0 || result.indexOf('=') >= 0) &&
            (result.contains("request", ignoreCase = true) || result.contains("trace", ignoreCase = true))
        ) result = RequestId.replace(result, "[request-id]")
        // 11 is the length of the shortest number `Phone` accepts, so shorter runs skip this pass.
        if (pre.maxDigitRun >= 11) result = Phone.replace(result, "[phone]")
        return result
    }

    // Single pass summary of the input used to skip work that cannot match.
    class Prescan(
        val colon: Boolean,
        val equals: Boolean,
        val percent: Boolean,
        val maxDigitRun: Int,
    ) {
        companion object {
            /**
             * Any non-digit, '%' included, resets the digit run. For example "a12:345678" gives
             * colon = true and maxDigitRun = 6.
             */
            fun of(text: String): Prescan {
                var colon = false
                var equals = false
                var percent = false
                var run = 0
                var best = 0
                for (c in text) {
                    when {
                        c in '0'..'9' -> { run++; if (run > best) best = run }
                        c == '%' -> { percent = true; run = 0 }
                        else -> {
                            run = 0
                            if (c == ':') colon = true else if (c == '=') equals = true
                        }
                    }
                }
                return Prescan(colon, equals, percent, best)
            }
        }
    }
}
