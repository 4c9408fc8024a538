/*
 * Runs per-script Lua parser functions in LuaJ environments limited to the base, table, string,
 * math and bit32 libraries plus bridge tables for utils, json, HTTP, toasts and device info. parse
 * requires a compiledScripts entry for the id; when scriptSources also holds source, it builds
 * fresh Globals and runs the chunk to define parser, otherwise it reads parser from the cached
 * value. The parser call runs on a two-thread pool with a timeout, and parsePlayItems turns the
 * resulting urlsJson into PlayItem entries by regex extraction.
 */
package com.garlenex.player.lua

import android.util.Log
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseMathLib
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Lua 脚本引擎 - LuaJ 沙盒化实现
 *
 * - 有脚本源码时，每次 parse() 创建全新的沙盒 Globals，避免脚本间全局变量污染
 * - 提供白名单 API（utils, json, httpGet, toast, device_info）
 * - 不加载 os、io、debug 等危险库
 */
object LuaScriptEngine {

    private const val TAG = "[zhuque][lua]"
    /**
     * Presence here is what isScriptLoaded checks and what parse requires before running a script.
     */
    private val compiledScripts = ConcurrentHashMap<String, LuaValue>()
    /**
     * Optional source per script id; when present, parse re-executes it in a new environment on
     * every call.
     */
    private val scriptSources = ConcurrentHashMap<String, String>()
    /**
     * Two worker threads shared by all scripts, so at most two parser calls run at once; further
     * submissions wait in the pool's queue.
     */
    private val luaExecutor = Executors.newFixedThreadPool(2)
    @Volatile
    private var deviceInfo: Map<String, String> = emptyMap()

    /** 执行超时（秒） */
    private var executionTimeoutSeconds: Long = 15

    /**
     * 创建干净的沙盒化 Globals 环境
     */
    private fun createSandboxedGlobals(): Globals {
        val globals = Globals()

        // 加载 Base、Package、Table、String、Math、Bit32 等核心库
        globals.load(JseBaseLib())
        // A bare package table with an empty loaded table is set instead of loading the package
        // library, so no module loader functions are installed.
        globals.set("package", org.luaj.vm2.LuaTable().apply {
            set("loaded", org.luaj.vm2.LuaTable())
        })
        globals.load(TableLib())
        globals.load(StringLib())
        globals.load(JseMathLib())
        globals.load(Bit32Lib())

        // 安装 Lua 编译器支持
        LoadState.install(globals)
        // Together with LoadState this lets globals.load compile source text, which parse relies
        // on when it loads a script source.
        org.luaj.vm2.compiler.LuaC.install(globals)

        // === 提供白名单 API ===

        // utils 表
        val utilsTable = LuaTable().apply {
            set("aes128cbc_encrypt", LuaBridgeFunctions.aes128cbcEncrypt)
            set("aes128cbc_decrypt", LuaBridgeFunctions.aes128cbcDecrypt)
            set("md5", LuaBridgeFunctions.md5)
            set("base64_encode", LuaBridgeFunctions.base64Encode)
            set("base64_decode", LuaBridgeFunctions.base64Decode)
            set("timestamp", LuaBridgeFunctions.timestamp)
            set("to_lower", LuaBridgeFunctions.toLower)
            set("toast_ex", LuaBridgeFunctions.toastEx)
        }
        globals.set("utils", utilsTable)

        // json 表
        val jsonTable = LuaTable().apply {
            set("encode", LuaBridgeFunctions.jsonEncode)
            set("decode", LuaBridgeFunctions.jsonDecode)
        }
        globals.set("json", jsonTable)

        // 全局函数
        globals.set("httpGet", LuaBridgeFunctions.httpGet)
        globals.set("toast", LuaBridgeFunctions.toast)

        // device_info 表
        val deviceTable = LuaTable().apply {
            for ((k, v) in deviceInfo) {
                set(k, v)
            }
        }
        globals.set("device_info", deviceTable)

        return globals
    }

    data class ParseResult(
        val status: String, // "OK" or "ERROR"
        val urlsJson: String,
        private val headersJson: String,
        private val mediaType: String
    ) {
        /**
         * Only the exact string "OK" counts as success; parse builds its failure results with
         * "ERROR" and empty strings.
         */
        val isOk: Boolean get() = status == "OK"
    }

    data class PlayItem(
        val url: String,
        val name: String,
        val type: String,
        val bitrate: Int = 0,
        val width: Int = 0,
        val height: Int = 0,
        val headers: Map<String, String> = emptyMap(),
        val p2pKey: String = ""
    )

    fun isScriptLoaded(scriptId: String): Boolean = compiledScripts.containsKey(scriptId)

    /**
     * Returns null when the script id is unknown or its environment has no parser; a Lua error,
     * other exception or timeout yields an ERROR result instead.
     */
    fun parse(scriptId: String, source: String): ParseResult? {
        val scriptSource = scriptSources[scriptId]
        val cached = compiledScripts[scriptId]
        if (cached == null) {
            Log.w(TAG, "Script not loaded: $scriptId")
            return null
        }

        return try {
            // 有源码时创建全新的沙盒 Globals，防止脚本间污染
            val globals: LuaValue = if (scriptSource != null) {
                val sandbox = createSandboxedGlobals()
                // Running the chunk executes its top-level statements, which is where parser gets
                // defined as a global of this environment.
                sandbox.load(scriptSource, scriptId).call()
                sandbox
            } else {
                // 没有源码时直接使用已缓存的值
                cached
            }

            val parserFn = globals.get("parser")
            if (parserFn.isnil()) {
                Log.e(TAG, "parser function not found in script $scriptId")
                return null
            }

            // 使用独立线程执行，防止脚本挂起阻塞调用方
            val future = luaExecutor.submit<ParseResult> {
                // The input text is the only argument; missing return values read as nil, and
                // tojstring turns nil into the text "nil", so such a status is not OK.
                val result = parserFn.invoke(LuaValue.valueOf(source))
                ParseResult(
                    status = result.arg(1).tojstring(),
                    urlsJson = result.arg(2).tojstring(),
                    headersJson = result.arg(3).tojstring(),
                    mediaType = result.arg(4).tojstring()
                )
            }

            try {
                // Errors thrown inside the worker arrive wrapped by get and fall to the generic
                // Exception catch below; only a timeout is handled here.
                future.get(executionTimeoutSeconds, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                Log.e(TAG, "Lua script $scriptId timed out after ${executionTimeoutSeconds}s")
                ParseResult("ERROR", "", "", "")
            }
        } catch (e: org.luaj.vm2.LuaError) {
            Log.e(TAG, "Lua error in $scriptId: ${e.message}")
            ParseResult("ERROR", "", "", "")
        } catch (e: Exception) {
            Log.e(TAG, "Error executing $scriptId: ${e.message}")
            ParseResult("ERROR", "", "", "")
        }
    }

    fun parsePlayItems(urlsJson: String): List<PlayItem> {
        if (urlsJson.isBlank() || urlsJson == "[]") return emptyList()
        return try {
            val items = mutableListOf<PlayItem>()
            // Matches each brace-delimited run containing no closing brace, so every flat object
            // becomes one candidate; objects without a url are skipped.
            val regex = Regex("""\{[^}]+\}""")
            regex.findAll(urlsJson).forEach { match ->
                val obj = match.value
                val url = obj.extractJsonString("url") ?: return@forEach
                val name = obj.extractJsonString("name") ?: ""
                // Defaults: name empty, type "hls", numeric fields 0, p2p_key empty; headers are
                // never read from the item and stay empty.
                val type = obj.extractJsonString("type") ?: "hls"
                val bitrate = obj.extractJsonInt("bitrate")
                val width = obj.extractJsonInt("width")
                val height = obj.extractJsonInt("height")
                val p2pKey = obj.extractJsonString("p2p_key") ?: ""
                items.add(PlayItem(url, name, type, bitrate, width, height, p2pKey = p2pKey))
            }
            items
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse play items: ${e.message}")
            emptyList()
        }
    }

    private fun String.extractJsonString(key: String): String? {
        val regex = Regex(""""$key"\s*:\s*"([^"]*?)\"""")
        return regex.find(this)?.groupValues?.get(1)
    }

    private fun String.extractJsonInt(key: String): Int {
        val regex = Regex(""""$key"\s*:\s*(\d+)""")
        // Only unsigned digit runs match, so "width": -5 or a quoted number gives 0, as does a run
        // too large for Int.
        return regex.find(this)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }
}
