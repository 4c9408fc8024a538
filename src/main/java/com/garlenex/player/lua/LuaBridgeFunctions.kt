/*
 * Exposes native helpers to Lua scripts as luaj function objects: an HTTP GET, JSON encode and
 * decode, AES-128-CBC, MD5, Base64, a seconds timestamp, lowercasing and a toast that only logs.
 * httpGet first checks the URL text with isUrlAllowed, then resolves the host once with
 * resolveAndValidateIp and connects to that checked address, sending the hostname as the Host
 * header. JSON decoding is a hand-written scanner: jsonToLua chooses by the first character, and
 * parseJsonObject, parseJsonArray and readJsonValue call each other for nesting, each handing back
 * the index where scanning resumes. luaToJson walks Lua tables the other way. Every function
 * catches its own exceptions and returns NIL or a fixed fallback instead of raising a Lua error.
 */
package com.garlenex.player.lua

import android.util.Base64
import android.util.Log

import com.garlenex.player.net.SecureNetworkClient

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.ThreeArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.ZeroArgFunction

/**
 * Lua bridge API functions.
 * Provides Android-native implementations for Lua scripts:
 * - HTTP GET with SSRF protection
 * - JSON encode / decode
 * - AES-128-CBC, MD5 and Base64 helpers, timestamp, lowercase
 * - toast
 */
object LuaBridgeFunctions {

    // ── HTTP ──

    val httpGet: TwoArgFunction = object : TwoArgFunction() {
        // Returns the response body as a UTF-8 Lua string, or NIL if the URL is rejected, DNS
        // fails or is refused, or any I/O error occurs. opts may be nil or a table with "header"
        // (a name-to-value table) and "timeout" (in seconds).
        override fun call(url: LuaValue, opts: LuaValue): LuaValue {
            var connection: HttpURLConnection? = null
            // Any early return inside this try still runs the finally block, which disconnects
            // only if a connection was opened.
            return try {
                val urlStr = url.tojstring()
                if (!isUrlAllowed(urlStr)) {
                    Log.w("[zhuque][lua-bridge]", "httpGet blocked: URL not allowed")
                    return LuaValue.NIL
                }
                // The URL is parsed a second time here to split out protocol, host, port and file
                // for the rewrite below.
                val aparUrl = URL(urlStr)
                val resolvedIp = resolveAndValidateIp(aparUrl.host)
                    ?: return LuaValue.NIL
                val ipUrl = aparUrl.protocol + "://" + resolvedIp.hostAddress +
                    (if (aparUrl.port != -1) ":" + aparUrl.port else "") + aparUrl.file
                val conn = SecureNetworkClient.openConnection(
                    ipUrl, false, SecureNetworkClient.pinningEnabled
                )
                connection = conn
                conn.requestMethod = "GET"
                // The original hostname goes in the Host header because the URL now carries only
                // the IP.
                conn.setRequestProperty("Host", aparUrl.host)
                // Defaults of 10 s to connect and 15 s to read, used when the script gives no
                // timeout.
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000

                // Apply headers
                if (!opts.isnil() && opts.istable()) {
                    val headers = opts.get("header")
                    if (!headers.isnil() && headers.istable()) {
                        val t = headers.checktable()
                        // Walks the header table with luaj's next(); each step yields (key, value)
                        // and iteration ends when the key is nil. Because these run after the Host
                        // line, a script header named Host replaces it.
                        var k = t.next(LuaValue.NIL)
                        while (!k.arg1().isnil()) {
                            conn.setRequestProperty(k.arg1().tojstring(), k.arg(2).tojstring())
                            k = t.next(k.arg1())
                        }
                    }
                    // Apply timeout
                    val timeout = opts.get("timeout")
                    if (!timeout.isnil()) {
                        // The script's timeout is in seconds and sets both limits, for example 5
                        // gives 5000 ms for connect and for read.
                        val ms = timeout.toint() * 1000
                        conn.connectTimeout = ms
                        conn.readTimeout = ms
                    }
                }

                val body = conn.inputStream.use { stream ->
                    val buf = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    var total = 0
                    var n: Int
                    // Reads in 8 KiB chunks until read() returns -1. The running total is checked
                    // before the chunk is written, so the chunk that would pass 2 MiB (2,097,152
                    // bytes) is dropped and the body stays at or under that size.
                    while (stream.read(chunk).also { n = it } >= 0) {
                        total += n
                        if (total > 2 * 1024 * 1024) {
                            Log.w("[zhuque][lua-bridge]", "httpGet response too large, truncated at ${2 * 1024 * 1024} bytes")
                            break
                        }
                        buf.write(chunk, 0, n)
                    }
                    buf.toByteArray()
                }
                LuaValue.valueOf(String(body, Charsets.UTF_8))
            } catch (e: Exception) {
                Log.w("[zhuque][lua-bridge]", "httpGet failed: ${e.message}")
                LuaValue.NIL
            } finally {
                connection?.disconnect()
            }
        }
    }

    // ── JSON ──

    val jsonEncode: OneArgFunction = object : OneArgFunction() {
        // Serialises any Lua value through luaToJson; if that throws, the script receives the
        // string "[]".
        override fun call(tbl: LuaValue): LuaValue {
            return try {
                LuaValue.valueOf(luaToJson(tbl))
            } catch (e: Exception) {
                LuaValue.valueOf("[]")
            }
        }
    }

    val jsonDecode: VarArgFunction = object : VarArgFunction() {
        // Mirrors a decode(str) call that returns three values: the decoded value, the input
        // length and nil on success, or nil, 0 and the exception message (or "parse error") on
        // failure.
        override fun invoke(args: Varargs): Varargs {
            return try {
                val str = args.arg1().tojstring()
                LuaValue.varargsOf(arrayOf<LuaValue>(jsonToLua(str), LuaValue.valueOf(str.length), LuaValue.NIL))
            } catch (e: Exception) {
                LuaValue.varargsOf(arrayOf<LuaValue>(LuaValue.NIL, LuaValue.ZERO, LuaValue.valueOf(e.message ?: "parse error")))
            }
        }
    }

    // ── Crypto ──

    val aes128cbcEncrypt: ThreeArgFunction = object : ThreeArgFunction() {
        // Key and IV are the UTF-8 bytes of the given strings, so the key must encode to 16, 24 or
        // 32 bytes and the IV to 16 bytes, or init throws and NIL is returned. Output is the
        // ciphertext in Base64 without line breaks.
        override fun call(key: LuaValue, iv: LuaValue, data: LuaValue): LuaValue {
            return try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                val keySpec = SecretKeySpec(key.tojstring().toByteArray(Charsets.UTF_8), "AES")
                val ivSpec = IvParameterSpec(iv.tojstring().toByteArray(Charsets.UTF_8))
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
                val encrypted = cipher.doFinal(data.tojstring().toByteArray(Charsets.UTF_8))
                LuaValue.valueOf(Base64.encodeToString(encrypted, Base64.NO_WRAP))
            } catch (e: Exception) {
                Log.w("[zhuque][lua-bridge]", "aes128cbc_encrypt failed: ${e.message}")
                LuaValue.NIL
            }
        }
    }

    val aes128cbcDecrypt: ThreeArgFunction = object : ThreeArgFunction() {
        override fun call(key: LuaValue, iv: LuaValue, data: LuaValue): LuaValue {
            return try {
                val encryptedData = data.tojstring()
                // 尝试 base64 解码，失败则直接使用 UTF-8 字节
                val encryptedBytes = try {
                    // A string that is not valid Base64 makes decode throw, and the raw UTF-8
                    // bytes of the input are then used as ciphertext instead.
                    Base64.decode(encryptedData, Base64.DEFAULT)
                } catch (_: Exception) {
                    encryptedData.toByteArray(Charsets.UTF_8)
                }
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                val keySpec = SecretKeySpec(key.tojstring().toByteArray(Charsets.UTF_8), "AES")
                val ivSpec = IvParameterSpec(iv.tojstring().toByteArray(Charsets.UTF_8))
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                // doFinal strips PKCS5 padding; a wrong key, wrong IV or bad padding throws and
                // the function returns NIL.
                val decrypted = cipher.doFinal(encryptedBytes)
                LuaValue.valueOf(String(decrypted, Charsets.UTF_8))
            } catch (e: Exception) {
                Log.w("[zhuque][lua-bridge]", "aes128cbc_decrypt failed: ${e.message}")
                LuaValue.NIL
            }
        }
    }

    val md5: OneArgFunction = object : OneArgFunction() {
        override fun call(str: LuaValue): LuaValue {
            return try {
                val digest = MessageDigest.getInstance("MD5").digest(str.tojstring().toByteArray(Charsets.UTF_8))
                // Each digest byte is formatted as two lowercase hex digits (Formatter treats a
                // negative Byte as unsigned), giving a 32-character string; on failure the result
                // is an empty string.
                val hex = digest.joinToString("") { "%02x".format(it) }
                LuaValue.valueOf(hex)
            } catch (e: Exception) {
                LuaValue.valueOf("")
            }
        }
    }

    val base64Encode: OneArgFunction = object : OneArgFunction() {
        override fun call(str: LuaValue): LuaValue {
            return try {
                LuaValue.valueOf(Base64.encodeToString(str.tojstring().toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            } catch (e: Exception) {
                LuaValue.NIL
            }
        }
    }

    val base64Decode: OneArgFunction = object : OneArgFunction() {
        override fun call(str: LuaValue): LuaValue {
            return try {
                // Decodes with Base64.DEFAULT and reads the bytes as UTF-8; input that is not
                // Base64 returns NIL.
                LuaValue.valueOf(String(Base64.decode(str.tojstring(), Base64.DEFAULT), Charsets.UTF_8))
            } catch (e: Exception) {
                LuaValue.NIL
            }
        }
    }

    val timestamp: ZeroArgFunction = object : ZeroArgFunction() {
        override fun call(): LuaValue {
            // Whole seconds since the epoch as a string, since integer division drops the
            // milliseconds: 12345 ms gives "12".
            return LuaValue.valueOf((System.currentTimeMillis() / 1000).toString())
        }
    }

    val toLower: OneArgFunction = object : OneArgFunction() {
        override fun call(str: LuaValue): LuaValue {
            // Lowercases with Kotlin's locale-independent lowercase().
            return LuaValue.valueOf(str.tojstring().lowercase())
        }
    }

    // ── UI ──

    val toast: TwoArgFunction = object : TwoArgFunction() {
        // Only writes the message to the debug log; duration is ignored and NIL is returned.
        override fun call(msg: LuaValue, duration: LuaValue): LuaValue {
            Log.d("[zhuque][lua-bridge]", "toast: ${msg.tojstring()}")
            return LuaValue.NIL
        }
    }

    /**
     * The same object as toast, so both names behave identically.
     */
    val toastEx: TwoArgFunction = toast // alias

    // ── Helpers ──

    /** Escape a string for JSON. */
    private fun escapeJson(s: String): String {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; only these five characters are escaped, e.g. a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
    }

    /** Find the matching closing brace, skipping braces inside strings. */
    private fun findMatchingBrace(s: String, start: Int, open: Char, close: Char): Int {
        // start must point at the opening character. depth counts only the given open/close pair
        // outside strings, and the index of the close that brings depth back to 0 is returned.
        var depth = 0
        var inStr = false
        var i = start
        while (i < s.length) {
            // A quote toggles string mode unless the character before it is a backslash.
            if (s[i] == '"' && (i == 0 || s[i - 1] != '\\')) inStr = !inStr
            if (!inStr) {
                if (s[i] == open) depth++
                if (s[i] == close) { depth--; if (depth == 0) return i }
            }
            i++
        }
        // If no match is found, the last index is returned so the caller's end + 1 equals the
        // string length.
        return s.length - 1
    }

    /** Find the end of a JSON string (handling escaped quotes). */
    private fun findStringEnd(s: String, start: Int): Int {
        // start is the first character after the opening quote. Returns the index of the closing
        // quote, or s.length if none is found.
        var i = start
        while (i < s.length) {
            if (s[i] == '"') {
                // Check if escaped
                var backslashes = 0
                var j = i - 1
                // Counts the run of backslashes right before the quote: an even count means they
                // escape each other and the quote ends the string, as in ab\\" (two backslashes),
                // while ab\" (one) continues.
                while (j >= start && s[j] == '\\') { backslashes++; j-- }
                if (backslashes % 2 == 0) return i
            }
            i++
        }
        return s.length
    }

    /** SSRF protection: only http(s) URLs whose host is not local, private or internal. */
    private fun isUrlAllowed(urlStr: String): Boolean {
        // Checks only the URL text; resolveAndValidateIp repeats the checks on the resolved
        // address. Malformed URLs fall into the catch and are rejected.
        return try {
            val uri = URL(urlStr)
            val scheme = uri.protocol
            if (scheme !in listOf("http", "https")) return false
            val host = uri.host.lowercase()
            when (host) {
                "localhost", "127.0.0.1", "::1", "[::1]", "0.0.0.0" -> return false
                else -> {}
            }
            // Block private IP ranges
            if (host.startsWith("10.") || host.startsWith("192.168.")) return false
            if (host.startsWith("172.") && host.removePrefix("172.").substringBefore(".")
                    .toIntOrNull()?.let { it in 16..31 } == true) return false
            // Block cloud metadata and internal domains
            if (host == "169.254.169.254") return false
            if (host.endsWith(".local") || host.endsWith(".internal")) return false
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Basic JSON → Lua value. */
    private fun jsonToLua(json: String): LuaValue {
        // Chooses the parser by the leading character or exact literal. A top-level string only
        // loses its outer quotes and is not unescaped, and a number that does not parse becomes 0
        // or 0.0.
        val trimmed = json.trim()
        return when {
            trimmed.startsWith("{") -> parseJsonObject(trimmed)
            trimmed.startsWith("[") -> parseJsonArray(trimmed)
            trimmed.startsWith("\"") -> LuaValue.valueOf(trimmed.removeSurrounding("\""))
            trimmed == "null" -> LuaValue.NIL
            trimmed == "true" -> LuaValue.TRUE
            trimmed == "false" -> LuaValue.FALSE
            trimmed.contains(".") -> LuaValue.valueOf(trimmed.toDoubleOrNull() ?: 0.0)
            else -> LuaValue.valueOf(trimmed.toIntOrNull() ?: 0)
        }
    }

    /** JSON → LuaTable (handles nesting using string + brace-matching). */
    private fun parseJsonObject(json: String): LuaTable {
        // Strips the outer braces and scans key/value pairs. Keys end at the next quote, so an
        // escaped quote inside a key is not supported. Any character that does not start a key is
        // skipped one at a time.
        val table = LuaTable()
        val content = json.removeSurrounding("{", "}").trim()
        if (content.isEmpty()) return table

        var i = 0
        while (i < content.length) {
            // Skip whitespace
            while (i < content.length && content[i].isWhitespace()) i++
            if (i >= content.length) break

            // Read key
            if (content[i] != '"') { i++; continue }
            val keyStart = i + 1
            val keyEnd = content.indexOf('"', keyStart)
            if (keyEnd < 0) break
            val key = content.substring(keyStart, keyEnd)
            i = keyEnd + 1

            // Skip colon
            while (i < content.length && (content[i] == ':' || content[i].isWhitespace())) i++

            // Read value
            val value = readJsonValue(content, i)
            // table.set overwrites, so with duplicate keys the last value wins, and a null value
            // leaves the key absent.
            table.set(key, value.first)
            i = value.second

            // Skip comma
            while (i < content.length && (content[i] == ',' || content[i].isWhitespace())) i++
        }
        return table
    }

    private fun parseJsonArray(json: String): LuaTable {
        val table = LuaTable()
        val content = json.removeSurrounding("[", "]").trim()
        if (content.isEmpty()) return table

        // Elements are stored at Lua's 1-based indices. A null still uses up its index, so
        // [1,null,3] gives t[1]=1 and t[3]=3 with a hole at 2.
        var arrayIndex = 1
        var i = 0
        while (i < content.length) {
            while (i < content.length && content[i].isWhitespace()) i++
            if (i >= content.length) break
            val value = readJsonValue(content, i)
            table.set(arrayIndex++, value.first)
            i = value.second
            while (i < content.length && (content[i] == ',' || content[i].isWhitespace())) i++
        }
        return table
    }

    /**
     * Returns the parsed value and the index just past it; callers continue scanning from that
     * index.
     */
    private fun readJsonValue(json: String, start: Int): Pair<LuaValue, Int> {
        var i = start
        // Skip leading whitespace
        while (i < json.length && json[i].isWhitespace()) i++
        if (i >= json.length) return LuaValue.NIL to i
        when {
            json[i] == '"' -> {
                val end = findStringEnd(json, i + 1)
                val value = json.substring(i + 1, end)
                // Only \" and \\ are unescaped here; sequences such as \n stay as two characters.
                return LuaValue.valueOf(value.replace("\\\"", "\"").replace("\\\\", "\\")) to end + 1
            }
            json[i] == '{' -> {
                // The nested text, braces included, is cut out and parsed recursively, and
                // scanning resumes right after the closing brace.
                val end = findMatchingBrace(json, i, '{', '}') + 1
                return parseJsonObject(json.substring(i, end)) to end
            }
            json[i] == '[' -> {
                val end = findMatchingBrace(json, i, '[', ']') + 1
                return parseJsonArray(json.substring(i, end)) to end
            }
            // Literals are recognised by their first letter alone and skipped by fixed lengths: 4
            // for true and null, 5 for false.
            json[i] == 't' -> return LuaValue.TRUE to i + 4
            json[i] == 'f' -> return LuaValue.FALSE to i + 5
            json[i] == 'n' -> return LuaValue.NIL to i + 4
            else -> {
                // Number
                var end = i
                // A number runs until a comma, closing bracket or whitespace; with a dot it is
                // parsed as a double, otherwise as an Int, and 0 if parsing fails.
                while (end < json.length && json[end] !in ",}] \t\n\r") end++
                val numStr = json.substring(i, end)
                return if (numStr.contains('.')) {
                    LuaValue.valueOf(numStr.toDoubleOrNull() ?: 0.0) to end
                } else {
                    LuaValue.valueOf(numStr.toIntOrNull() ?: 0) to end
                }
            }
        }
    }

    /** LuaTable → JSON (using LuaValue iteration). */
    private fun luaToJson(table: LuaValue): String {
        // isint is tested before isnumber, so 3 becomes "3" and 3.5 becomes "3.5"; functions,
        // userdata and other types become "null".
        if (table.isnil()) return "null"
        if (!table.istable()) {
            // Primitive
            return when {
                table.isboolean() -> table.toboolean().toString()
                table.isint() -> table.toint().toString()
                table.isnumber() -> table.todouble().toString()
                table.isstring() -> "\"${escapeJson(table.tojstring())}\""
                else -> "null"
            }
        }
        val t = table.checktable()
        // Check if it's an array (keys are sequential integers starting at 1)
        val first = t.get(1)
        // A table counts as an array when t[1] is set; elements are read from 1 up to the first
        // nil, so {1,2,nil,4} encodes as [1,2] and any non-integer keys in such a table are left
        // out.
        if (!first.isnil()) {
            val items = mutableListOf<String>()
            var i = 1
            while (true) {
                val v = t.get(i)
                if (v.isnil()) break
                items.add(luaToJson(v))
                i++
            }
            return "[${items.joinToString(",")}]"
        }
        // Object
        val items = mutableListOf<String>()
        // Other tables become objects with every key converted by tojstring and nested values
        // encoded recursively, in the order next() returns them.
        var k = t.next(LuaValue.NIL)
        while (!k.arg1().isnil()) {
            val key = k.arg1().tojstring()
            val value = k.arg(2)
            items.add("\"${escapeJson(key)}\":${luaToJson(value)}")
            k = t.next(k.arg1())
        }
        return "{${items.joinToString(",")}}"
    }
    
    /**
     * Resolves the hostname and validates that the resolved IP is not private/loopback/link-local.
     * This prevents DNS rebinding attacks.
     * @return Resolved InetAddress if safe, null otherwise.
     */
    private fun resolveAndValidateIp(host: String): InetAddress? {
        return try {
            // getByName gives one address for the host, and it is the one httpGet connects to. The
            // site-local check covers the IPv4 ranges 10/8, 172.16/12 and 192.168/16, and the
            // link-local check covers 169.254/16. Unknown hosts throw and return null.
            val resolved = InetAddress.getByName(host)
            // Block private, loopback, wildcard and link-local IPs after DNS resolution
            if (resolved.isLoopbackAddress || resolved.isLinkLocalAddress ||
                resolved.isSiteLocalAddress || resolved.isAnyLocalAddress
            ) {
                Log.w("[zhuque][lua-bridge]", "httpGet blocked after DNS resolution: $host resolved to private/loopback IP ${resolved.hostAddress}")
                null
            } else {
                // Also block cloud metadata endpoint
                val hostAddr = resolved.hostAddress
                // Compares the exact textual form of the resolved address as one more check on
                // this address.
                if (hostAddr == "169.254.169.254") {
                    Log.w("[zhuque][lua-bridge]", "httpGet blocked after DNS resolution: $host resolved to cloud metadata IP")
                    null
                } else {
                    resolved
                }
            }
        } catch (e: Exception) {
            Log.w("[zhuque][lua-bridge]", "httpGet DNS resolution failed for $host: ${e.message}")
            null
        }
    }
}
