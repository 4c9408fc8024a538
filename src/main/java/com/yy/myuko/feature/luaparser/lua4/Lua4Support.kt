/*
 * Exposes host capabilities to Lua scripts by registering named Kotlin functions on a LuaRuntime.
 * Each function reads its positional arguments through the argument helpers, delegates HTTP,
 * hashing, encoding, AES and JSON work to Lua4Host, and wraps the result back into Lua values.
 * Optional trailing option tables fall back to defaults when missing or unrecognised.
 * socket.http.request and json.decode return multiple values that mimic the shape of their Lua
 * counterparts.
 */
package com.yy.myuko.feature.luaparser.lua4

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.luaparser.LuaBoolean
import com.yy.myuko.feature.luaparser.LuaInteger
import com.yy.myuko.feature.luaparser.LuaMultiValue
import com.yy.myuko.feature.luaparser.LuaNil
import com.yy.myuko.feature.luaparser.LuaRuntime
import com.yy.myuko.feature.luaparser.LuaString
import com.yy.myuko.feature.luaparser.LuaTable
import com.yy.myuko.feature.luaparser.LuaValue
import com.yy.myuko.feature.luaparser.callLuaValue
import com.yy.myuko.feature.luaparser.luaFunctionValue
import java.util.Locale

/**
 * 将 Lua 4.x 常见 API 注册到 [LuaRuntime] 中。
 *
 * @param runtime Lua 运行时（会被修改，即注册新函数）
 * @param host 宿主能力实现（HTTP、加密、JSON 等）
 * @param deviceInfoTable 设备信息 table：若传入则 setGlobal("device_info", table)，供脚本读取
 * @return 注册了 Lua 4.x 函数后的同一个 [runtime] 实例
 */
object Lua4Support {

    /**
     * Sets device_info first, then registers every function, and returns the same runtime so the
     * call can be chained.
     */
    fun install(runtime: LuaRuntime, host: Lua4Host, deviceInfoTable: LuaTable? = null): LuaRuntime {
        deviceInfoTable?.let { runtime.setGlobal("device_info", it) }
        runtime.register("os.time") {
            // Integer division truncates milliseconds to whole seconds, e.g. 1700000123456 becomes
            // 1700000123.
            LuaInteger(currentTimeMillis() / 1000)
        }

        runtime.register("httpGet") { args ->
            val url = args.requireString(0, "url")
            // The optional second argument is an options table; anything else yields no headers.
            val headers = args.getOrNull(1)?.parseHeadersFromHttpOptions() ?: emptyMap()
            LuaString(host.httpGet(url, headers))
        }

        runtime.register("httpPost") { args ->
            val url = args.requireString(0, "url")
            val body = args.requireString(1, "body")
            val headers = args.getOrNull(2)?.parseHeadersFromHttpOptions() ?: emptyMap()
            LuaString(host.httpPost(url, body, headers))
        }

        // Returns a sink function bound to the given table, or nil when the first argument is not
        // a table.
        runtime.register("ltn12.sink.table") { args ->
            val target = args.getOrNull(0) as? LuaTable ?: return@register LuaNil
            luaFunctionValue("ltn12.sink") { sinkArgs ->
                val chunk = (sinkArgs.getOrNull(0) as? LuaString)?.value
                // Nil, non-string and empty chunks are skipped but still acknowledged with true.
                if (!chunk.isNullOrEmpty()) {
                    // Appends after the current array part, e.g. a table holding two chunks gets
                    // the next one at key 3.
                    target[LuaInteger((target.arrayLength() + 1).toLong())] = LuaString(chunk)
                }
                LuaBoolean(true)
            }
        }

        // Supports two call forms: a request table with url, headers and sink, or a plain URL
        // string.
        runtime.register("socket.http.request") { args ->
            when (val arg = args.getOrNull(0)) {
                is LuaTable -> {
                    // A missing url skips the host request and leaves the body empty.
                    val url = (arg.getString("url") as? LuaString)?.value ?: ""
                    // This form reads "headers", not "header"; non-string header values become
                    // empty strings.
                    val headers = (arg.getString("headers") as? LuaTable)?.toStringKeyMap()?.mapValues { (it.value as? LuaString)?.value ?: "" } ?: emptyMap<String, String>()
                    val body = if (url.isNotEmpty()) host.httpGet(url, headers) else ""
                    // The whole body is pushed to the sink in a single call.
                    arg.getString("sink")?.let { callLuaValue(it, listOf(LuaString(body))) }
                    // The table form returns 1, status 200 and an empty header table; the body
                    // reaches the script only through the sink.
                    LuaMultiValue(
                        listOf(
                            LuaInteger(1),
                            LuaInteger(200),
                            LuaTable.of(emptyList()),
                        ),
                    )
                }
                is LuaString -> LuaMultiValue(
                    listOf(
                        LuaString(host.httpGet(arg.value, emptyMap())),
                        LuaInteger(200),
                        LuaTable.of(emptyList()),
                    ),
                )
                else -> LuaNil
            }
        }

        runtime.register("toast") { args ->
            val info = args.requireString(0, "info")
            // The timeout may be an integer or numeric string; otherwise it defaults to 3000 ms.
            val timeoutMillis = args.getOrNull(1)?.asLongOrNull() ?: 3000L
            host.toast(info, timeoutMillis)
            LuaNil
        }

        runtime.register("utils.md5") { args ->
            LuaString(host.md5(args.requireString(0, "text")))
        }

        runtime.register("utils.hmac_sha1") { args ->
            LuaString(host.hmacSha1(args.requireString(0, "key"), args.requireString(1, "message")))
        }

        runtime.register("utils.hmac_sha256") { args ->
            LuaString(host.hmacSha256(args.requireString(0, "key"), args.requireString(1, "message")))
        }

        runtime.register("utils.to_upper") { args ->
            LuaString(args.requireString(0, "text").uppercase(Locale.ROOT))
        }

        runtime.register("utils.to_lower") { args ->
            LuaString(args.requireString(0, "text").lowercase(Locale.ROOT))
        }

        runtime.register("utils.timestamp") {
            // Unlike os.time, this returns the seconds as a string.
            LuaString((currentTimeMillis() / 1000).toString())
        }

        runtime.register("utils.base64_encode") { args ->
            val mode = args.getOrNull(1)?.parseModeFromOptions() ?: Lua4StringMode.Utf8
            LuaString(host.base64Encode(args.requireString(0, "input"), mode))
        }

        runtime.register("utils.base64_decode") { args ->
            val mode = args.getOrNull(1)?.parseModeFromOptions() ?: Lua4StringMode.Utf8
            LuaString(host.base64Decode(args.requireString(0, "input"), mode))
        }

        runtime.register("utils.aes128cbc_encrypt") { args ->
            val padding = args.getOrNull(3)?.parsePaddingFromOptions() ?: Lua4AesPadding.PKCS7
            LuaString(
                host.aes128CbcEncrypt(
                    args.requireString(0, "key"),
                    args.requireString(1, "iv"),
                    args.requireString(2, "data"),
                    padding,
                ),
            )
        }

        runtime.register("utils.aes128cbc_decrypt") { args ->
            val padding = args.getOrNull(3)?.parsePaddingFromOptions() ?: Lua4AesPadding.PKCS7
            LuaString(
                host.aes128CbcDecrypt(
                    args.requireString(0, "key"),
                    args.requireString(1, "iv"),
                    args.requireString(2, "data"),
                    padding,
                ),
            )
        }

        runtime.register("json.encode") { args ->
            LuaString(host.jsonEncode(args.getOrNull(0) ?: LuaNil))
        }

        runtime.register("json.decode") { args ->
            val result = host.jsonDecode(args.requireString(0, "text"))
            // Position is nil when the host reports none.
            val position = result.position?.toLong()?.let(::LuaInteger) ?: LuaNil
            // Follows a value, position, error triple: failures return nil and the message, while
            // successes return the value and nil.
            if (result.error != null) {
                LuaMultiValue(listOf(LuaNil, position, LuaString(result.error)))
            } else {
                LuaMultiValue(listOf(result.value ?: LuaNil, position, LuaNil))
            }
        }

        // The caller receives the mutated runtime, not a copy.
        return runtime
    }
}
