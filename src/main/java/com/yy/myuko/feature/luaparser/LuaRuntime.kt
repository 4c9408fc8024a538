/*
 * Runs Lua source text and supplies a Kotlin implementation of much of the Lua standard library.
 * LuaRuntime builds one LuaInterpreter and shares with it a native-function map, a root
 * LuaEnvironment and the table exposed as `_G`. execute parses a whole chunk and runs it in that
 * root scope. register and setGlobal define names in the same scope, and a dotted name is also
 * written into nested tables. The private installers fill that scope with the base, math, string,
 * table and utf8 functions at construction. The string library translates Lua patterns into Kotlin
 * regular expressions, and string.format is a hand-written printf-style formatter built from the
 * small numeric helpers at the end.
 */
package com.yy.myuko.feature.luaparser

import co.touchlab.kermit.Logger
import com.yy.myuko.feature.luaparser.internal.LuaTokenType
import com.yy.myuko.feature.luaparser.internal.luaTypeName
import com.yy.myuko.feature.luaparser.internal.rawEquals
import com.yy.myuko.feature.luaparser.internal.LuaValueStringifier
import kotlin.math.abs
import kotlin.math.floor
import kotlin.random.Random

/**
 * Each instance builds its own function map, environment, `_G` table and random generator, so two
 * runtimes share no script state; config is forwarded to the interpreter and also decides whether
 * the standard library is installed.
 */
class LuaRuntime(
    config: LuaRuntimeConfig = LuaRuntimeConfig()
) {
    /**
     * Keyed by the registered name, dots included. Only register writes here. Math, string, table
     * and utf8 functions are stored in their library tables instead. The interpreter receives this
     * same map instance, so functions registered after construction are visible to it.
     */
    private val functions = mutableMapOf<String, LuaFunction>()
    /**
     * Parentless root scope; execute, chunks returned by load, register and setGlobal all define
     * into it.
     */
    private val globalEnv = LuaEnvironment(null)
    /**
     * Starts empty and is handed to the interpreter as well as being bound to the global name
     * `_G`.
     */
    private val globalTable = LuaTable.of(emptyList())
    private val interpreter = LuaInterpreter(
        config,
        functions,
        globalEnv,
        globalTable
    )
    /**
     * Replaced by a seeded generator when math.randomseed runs; until then math.random draws from
     * the default generator, so unseeded results differ between runs.
     */
    private var random: Random = Random.Default

    init {
        // `_G` and `_VERSION` are defined whether or not the standard library is enabled.
        globalEnv.defineLocal("_G", globalTable)
        globalEnv.defineLocal("_VERSION", LuaString("Lua 5.4"))
        // With enableStdlib off, scripts see only `_G`, `_VERSION` and whatever the host registers
        // later.
        if (config.enableStdlib) {
            installStdlib()
        }
    }

    /** 解析并执行 Lua 源码，返回顶层结果。 */

    fun execute(source: String): LuaValue {
        // The whole source is parsed up to end of file before anything runs, so a syntax error
        // anywhere means no statement of the script is executed.
        val chunk = LuaParser(source).parseExecutableChunk(setOf(LuaTokenType.Eof))
        // Runs against the shared root scope. A chunk that returns nothing comes back as LuaNil
        // instead of an empty multi-value.
        return normalizeTopLevelResult(interpreter.executeChunk(chunk, globalEnv, source))
    }

    /** 注册原生函数。支持 foo / math.add 这种点号路径，点号路径会同步写入对应的表。 */

    fun register(name: String, function: LuaFunction): LuaRuntime {
        // Blank names fail with IllegalArgumentException before any state changes.
        require(name.isNotBlank()) { "函数名不能为空" }
        // Registering the same name again replaces the earlier function both here and in the
        // environment.
        functions[name] = function
        val functionValue = NativeFunctionValue(name, function)
        // The full name is defined as one global even when it contains dots. "math.add" thus
        // becomes a global literally named "math.add" and also the field add of the math table.
        globalEnv.defineLocal(name, functionValue)
        if (name.contains('.')) {
            // Only dotted names get the extra table write; a plain name such as "foo" lives solely
            // in the root environment.
            writeToTablePath(name, functionValue)
        }
        // Returns the runtime itself so that calls can be chained.
        return this
    }

    /** 设置全局变量，点号路径会同步写入对应的表。 */

    fun setGlobal(name: String, value: LuaValue): LuaRuntime {
        require(name.isNotBlank()) { "变量名不能为空" }
        // Same two-step definition as register, without touching the function map.
        globalEnv.defineLocal(name, value)
        if (name.contains('.')) {
            writeToTablePath(name, value)
        }
        return this
    }

    /** 顶层结果为空的多返回值时归一化为 nil。 */

    private fun normalizeTopLevelResult(value: LuaValue): LuaValue {
        // Only an empty multi-value is collapsed. A single value passes through unchanged, and
        // `return 1, 2` still reaches the host as a LuaMultiValue.
        return if (value is LuaMultiValue && value.values.isEmpty()) LuaNil else value
    }

    /** 把 foo.bar 风格的路径挂到对应表结构，缺失的中间表会自动创建。 */

    private fun writeToTablePath(path: String, value: LuaValue) {
        // Empty segments are dropped, so "a..b" and ".a.b" are handled exactly like "a.b".
        val keys = path
            .split('.')
            .filter { it.isNotBlank() }
        // A path that keeps only one segment after filtering, such as "foo.", has no table to
        // write into and is skipped; the caller has already defined the raw name.
        if (keys.size < 2) {
            return
        }
        val root = keys.first()
        // If the root global is missing or holds a non-table value, a new empty table is defined
        // under that name and replaces it.
        var current = globalEnv.resolve(root) as? LuaTable ?: LuaTable.of(emptyList()).also { table ->
            globalEnv.defineLocal(root, table)
        }
        // Visits only the middle segments: for "a.b.c.d" it steps through b and c, creating an
        // empty table wherever the field is absent or not a table.
        for (index in 1 until keys.lastIndex) {
            val key = keys[index]
            val nested = current.getString(key) as? LuaTable
                ?: LuaTable.of(emptyList()).also { table ->
                    current.setString(key, table)
                }
            current = nested
        }
        // The final segment receives the value, and other fields already in that table are left as
        // they were.
        current.setString(keys.last(), value)
    }

    /**
     * The base functions go through register, so they also enter the function map. The other four
     * libraries are plain tables defined in the root scope and filled directly.
     */
    private fun installStdlib() {
        installBaseLibrary()
        installMathLibrary()
        installStringLibrary()
        installTableLibrary()
        installUtf8Library()
    }

    private fun installBaseLibrary() {
        register("assert") { args ->
            val first = args.getOrNull(0) ?: LuaNil
            // Only nil and false fail the assertion; every other value passes, including 0 and the
            // empty string.
            val truthy = when (first) {
                LuaNil -> false
                is LuaBoolean -> first.value
                else -> true
            }
            if (!truthy) {
                // Only a string second argument becomes the message; anything else falls back to
                // the default text. Throwing IllegalStateException lets pcall report the text.
                val message = (args.getOrNull(1) as? LuaString)?.value ?: "assertion failed!"
                throw IllegalStateException(message)
            }
            // On success the arguments are passed back: none gives nil, one is returned as is, and
            // more are wrapped in a multi-value.
            when (args.size) {
                0 -> LuaNil
                1 -> args[0]
                else -> LuaMultiValue(args)
            }
        }
        // Only a string argument keeps its text; a number or table passed to error becomes the
        // plain message "error".
        register("error") { args ->
            val message = (args.getOrNull(0) as? LuaString)?.value ?: "error"
            throw IllegalStateException(message)
        }
        register("type") { args ->
            LuaString(luaTypeName(args.firstOrNull() ?: LuaNil))
        }
        register("tostring") { args ->
            LuaString(baseToString(args.getOrNull(0) ?: LuaNil))
        }
        register("tonumber") { args ->
            val first = args.getOrNull(0) ?: LuaNil
            // The base is truncated to Int, and a non-number base is ignored, which selects
            // literal parsing instead of a radix.
            val base = args.getOrNull(1)?.let {
                when (it) {
                    is LuaInteger -> it.value.toInt()
                    is LuaNumber -> it.value.toInt()
                    else -> null
                }
            }
            // A number argument is returned unchanged even when a base is given; only strings are
            // parsed.
            when (first) {
                is LuaInteger, is LuaNumber -> first
                is LuaString -> parseToNumber(first.value, base)
                else -> LuaNil
            }
        }
        // A non-callable first argument is reported as the pair (false, message) instead of being
        // thrown.
        register("pcall") { args ->
            val function = args.getOrNull(0) as? LuaCallableValue
                ?: return@register LuaMultiValue(
                    listOf(
                        LuaBoolean(false),
                        LuaString("pcall: 第一个参数必须是函数")
                    )
                )
            // Every argument after the function is forwarded to it unchanged.
            val callArgs = args.drop(1)
            // The library's calls always pass location 1:1 and empty source text, so errors raised
            // in the callee carry no caller position.
            val callLocation = LuaLocation(1, 1, 0)
            try {
                val result = function.call(callArgs, callLocation, "")
                // A multi-value result is flattened: a function returning a, b gives true, a, b,
                // and a single value gives true, value.
                val values = if (result is LuaMultiValue) result.values else listOf(result)
                LuaMultiValue(listOf(LuaBoolean(true)) + values)
            } catch (error: Throwable) {
                LuaMultiValue(
                    listOf(LuaBoolean(false), LuaString(error.message ?: error.toString()))
                )
            }
        }
        register("xpcall") { args ->
            val function = args.getOrNull(0) as? LuaCallableValue
                ?: return@register LuaMultiValue(
                    listOf(LuaBoolean(false), LuaString("xpcall: 第一个参数必须是函数"))
                )
            // A missing or non-callable handler is allowed and leaves the message unchanged;
            // arguments for the function start at the third position.
            val errorHandler = args.getOrNull(1) as? LuaCallableValue
            val callArgs = args.drop(2)
            val callLocation = LuaLocation(1, 1, 0)
            try {
                val result = function.call(callArgs, callLocation, "")
                val values = if (result is LuaMultiValue) result.values else listOf(result)
                LuaMultiValue(listOf(LuaBoolean(true)) + values)
            } catch (error: Throwable) {
                var errValue: LuaValue = LuaString(error.message ?: error.toString())
                if (errorHandler != null) {
                    try {
                        // The handler receives the error message string, and its result replaces
                        // the message unless the call yields null.
                        val handled = errorHandler.call(listOf(errValue), callLocation, "")
                        errValue = handled ?: errValue
                    } catch (ignored: Throwable) {
                        // handler 自身也抛异常，保留原始错误
                    }
                }
                LuaMultiValue(listOf(LuaBoolean(false), errValue))
            }
        }
        register("print") { args ->
            logger.i(args.joinToString("\t") { baseToString(it) })
            LuaNil
        }
        register("select") { args ->
            if (args.isEmpty()) {
                return@register LuaNil
            }
            val first = args[0]
            // select("#") 返回可变参数个数
            if (first is LuaString && first.value == "#") {
                // The count excludes the selector itself, so select("#", a, b) gives 2.
                return@register LuaInteger((args.size - 1).toLong())
            }
            val rest = args.drop(1)
            val index = when (first) {
                is LuaInteger -> first.value.toInt()
                is LuaNumber -> first.value.toInt()
                else -> throw IllegalStateException("bad argument #1 to 'select' (number expected)")
            }
            if (index == 0) {
                throw IllegalStateException("bad argument #1 to 'select' (index out of range)")
            }
            // A positive index n starts at rest[n-1]. A negative index counts from the end: with
            // three values, -1 gives start 2, which is the last value.
            val start = if (index > 0) index - 1 else rest.size + index
            // A negative index reaching further back than the list is clamped to the start, so -5
            // with three values returns all three. An index past the end yields an empty
            // multi-value.
            val safeStart = start.coerceAtLeast(0)
            val result = if (safeStart < rest.size) rest.drop(safeStart) else emptyList()
            // The result is always a multi-value, even when it holds a single element.
            if (result.isEmpty()) LuaMultiValue(emptyList()) else LuaMultiValue(result)
        }
        register("rawlen") { args ->
            val value = args.getOrNull(0) ?: LuaNil
            // Delegates to luaLen for strings and tables; any other type raises an error.
            when (value) {
                is LuaString, is LuaTable -> luaLen(value, LuaLocation(1, 1, 0), "")
                else -> throw IllegalStateException("bad argument #1 to 'rawlen' (table or string expected)")
            }
        }
        // warn()：输出警告信息（接受多个参数，连接后打印）
        register("warn") { args ->
            val message = args.joinToString("\t") { baseToString(it) }
            // Same joining as print, but logged at warning level.
            logger.w(message)
            LuaNil
        }
        // load()：编译 Lua 代码字符串为可调用的 chunk
        register("load") { args ->
            val chunkText = (args.getOrNull(0) as? LuaString)?.value
                ?: return@register LuaMultiValue(
                    listOf(LuaNil, LuaString("bad argument #1 to 'load' (string expected)"))
                )
            // The chunk name defaults to "=(load)"; it is embedded in the callable's name as
            // "load(...)" and also handed to the chunk value.
            val chunkName = (args.getOrNull(1) as? LuaString)?.value ?: "=(load)"
            // 语法阶段：解析失败返回 nil, errmsg
            val chunk = try {
                // Only LuaParseException is turned into a (nil, message) pair; any other exception
                // from the parser propagates to the caller of load.
                LuaParser(chunkText).parseExecutableChunk(setOf(LuaTokenType.Eof))
            } catch (error: LuaParseException) {
                return@register LuaMultiValue(
                    listOf(LuaNil, LuaString(error.message))
                )
            }
            // The chunk is not run here. The returned callable is bound to the root scope and the
            // shared interpreter, so each call runs in global scope rather than in the scope of
            // the code that called load.
            LoadedChunkValue(
                "load($chunkName)",
                chunk,
                globalEnv,
                interpreter,
                chunkName
            )
        }
        // 暂未实现的 stdlib 条目（占位，提示用户）
        register("collectgarbage") { unsupportedStdlib("collectgarbage") }
        // These names exist as globals, but every call throws an error that names the function.
        register("dofile") { unsupportedStdlib("dofile") }
        register("loadfile") { unsupportedStdlib("loadfile") }
        register("require") { unsupportedStdlib("require") }
        register("getmetatable") { unsupportedStdlib("getmetatable") }
        register("setmetatable") { unsupportedStdlib("setmetatable") }

        register("next") { args ->
            val table = args.getOrNull(0) ?: return@register LuaNil
            if (table !is LuaTable) return@register LuaNil
            val key = args.getOrNull(1) ?: LuaNil
            // The ordered key list is rebuilt on every call and searched linearly for the previous
            // key, so iteration order is defined entirely by iterationKeys.
            val keys = iterationKeys(table)
            val nextKey = if (key == LuaNil) {
                keys.firstOrNull()
            } else {
                // Normalising lets a float key such as 2.0 be found under the integer key 2.
                val index = keys.indexOf(normalizeTableKey(key))
                // Throws when the previous key is absent, which includes a key whose value became
                // nil after iteration started.
                if (index < 0) throw IllegalStateException("invalid key to 'next'")
                keys.getOrNull(index + 1)
            }
            // The end of iteration is signalled by a single nil.
            if (nextKey == null) {
                LuaNil
            } else {
                LuaMultiValue(listOf(nextKey, table.get(nextKey) ?: LuaNil))
            }
        }
        register("pairs") { args ->
            val table = args.getOrNull(0) as? LuaTable ?: return@register LuaNil
            // next is looked up at call time, so a script that reassigns the global next changes
            // what pairs hands back. The triple is (iterator, table, nil) for a generic for.
            val next = globalEnv.resolve("next") ?: return@register LuaNil
            LuaMultiValue(listOf(next, table, LuaNil))
        }
        register("ipairs") { args ->
            val table = args.getOrNull(0) as? LuaTable ?: return@register LuaNil
            // The iterator keeps no state; the control value is the last index, starting from the
            // 0 returned below. It stops at the first nil, so {1, nil, 3} yields only index 1.
            val iterator = LuaFunction { iterArgs ->
                val iterTable = iterArgs.getOrNull(0) as? LuaTable ?: return@LuaFunction LuaNil
                // A non-integer control value restarts the count from 0.
                val index = (iterArgs.getOrNull(1) as? LuaInteger)?.value ?: 0L
                val nextIndex = index + 1
                val value = iterTable.get(LuaInteger(nextIndex)) ?: LuaNil
                if (value == LuaNil) LuaNil else LuaMultiValue(listOf(LuaInteger(nextIndex), value))
            }
            LuaMultiValue(listOf(NativeFunctionValue("ipairs.iter", iterator), table, LuaInteger(0L)))
        }
        register("rawequal") { args ->
            LuaBoolean(rawEquals(args.getOrNull(0) ?: LuaNil, args.getOrNull(1) ?: LuaNil))
        }
        register("rawget") { args ->
            val table = args.getOrNull(0) as? LuaTable ?: return@register LuaNil
            val key = args.getOrNull(1) ?: return@register LuaNil
            // A nil key is rejected, but a missing value simply reads as nil.
            if (key == LuaNil) throw IllegalStateException("table index is nil")
            table.get(key) ?: LuaNil
        }
        register("rawset") { args ->
            val table = args.getOrNull(0) as? LuaTable ?: return@register LuaNil
            val key = args.getOrNull(1) ?: return@register LuaNil
            if (key == LuaNil) throw IllegalStateException("table index is nil")
            table.set(key, args.getOrNull(2) ?: LuaNil)
            // rawset returns the table itself, so calls can be nested.
            table
        }
    }

    private fun installMathLibrary() {
        val math = LuaTable.of(emptyList())
        globalEnv.defineLocal("math", math)
        // Constants are stored as plain fields, so scripts can overwrite them.
        math.setString("pi", LuaNumber(kotlin.math.PI))
        math.setString("huge", LuaNumber(Double.POSITIVE_INFINITY))
        // maxinteger and mininteger are the Long bounds, the integer range that LuaInteger holds.
        math.setString("maxinteger", LuaInteger(Long.MAX_VALUE))
        math.setString("mininteger", LuaInteger(Long.MIN_VALUE))
        // parseToNumber accepts numeric strings, so math.abs("-3") returns the integer 3 while a
        // float stays a float.
        math.registerMathFunction("abs") { args ->
            when (val value = parseToNumber(args.getOrNull(0) ?: LuaNil, null)) {
                is LuaInteger -> LuaInteger(kotlin.math.abs(value.value))
                is LuaNumber -> LuaNumber(kotlin.math.abs(value.value))
                else -> LuaNil
            }
        }
        math.registerMathFunction("floor") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // The value passes through Double and back with toLong, which saturates at the Long
            // bounds; for example floor(-2.5) gives the integer -3.
            LuaInteger(kotlin.math.floor(value).toLong())
        }
        math.registerMathFunction("ceil") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // Same path as floor: ceil(2.1) gives the integer 3.
            LuaInteger(kotlin.math.ceil(value).toLong())
        }
        math.registerMathFunction("tointeger") { args ->
            parseToInteger(args.getOrNull(0) ?: LuaNil) ?: LuaNil
        }
        math.registerMathFunction("type") { args ->
            when (args.getOrNull(0) ?: LuaNil) {
                is LuaInteger -> LuaString("integer")
                is LuaNumber -> LuaString("float")
                else -> LuaNil
            }
        }
        math.registerMathFunction("max") { args ->
            if (args.isEmpty()) return@registerMathFunction LuaNil
            // Comparison uses Double values, but the original argument is returned, so max(1, "2")
            // returns the string "2". Any non-numeric argument makes the whole result nil.
            var maxValue = args[0]
            for (i in 1 until args.size) {
                val cur = parseToNumberValue(maxValue) ?: return@registerMathFunction LuaNil
                val next = parseToNumberValue(args[i]) ?: return@registerMathFunction LuaNil
                // Only a strictly greater value replaces the current maximum, so ties keep the
                // earlier argument.
                if (next > cur) maxValue = args[i]
            }
            maxValue
        }
        math.registerMathFunction("min") { args ->
            if (args.isEmpty()) return@registerMathFunction LuaNil
            var minValue = args[0]
            for (i in 1 until args.size) {
                val cur = parseToNumberValue(minValue) ?: return@registerMathFunction LuaNil
                val next = parseToNumberValue(args[i]) ?: return@registerMathFunction LuaNil
                // Mirrors max: only a strictly smaller value replaces the current one, so ties
                // keep the first argument.
                if (next < cur) minValue = args[i]
            }
            minValue
        }
        math.registerMathFunction("sqrt") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // Like the trigonometric functions below, the result is always a float, and a
            // non-numeric argument yields nil instead of an error.
            LuaNumber(kotlin.math.sqrt(value))
        }
        math.registerMathFunction("sin") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.sin(value))
        }
        math.registerMathFunction("cos") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.cos(value))
        }
        math.registerMathFunction("tan") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.tan(value))
        }
        math.registerMathFunction("sinh") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.sinh(value))
        }
        math.registerMathFunction("cosh") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.cosh(value))
        }
        math.registerMathFunction("tanh") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.tanh(value))
        }
        math.registerMathFunction("asin") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.asin(value))
        }
        math.registerMathFunction("acos") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.acos(value))
        }
        math.registerMathFunction("atan") { args ->
            val yVal = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // A second argument switches to atan2(y, x); if that argument is present but not
            // numeric, the one-argument atan is used.
            val xVal = args.getOrNull(1)?.let { parseToNumberValue(it) }
            LuaNumber(if (xVal != null) kotlin.math.atan2(yVal, xVal) else kotlin.math.atan(yVal))
        }
        math.registerMathFunction("deg") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // Plain scaling, so deg(math.pi) is 180.0 up to rounding.
            LuaNumber(value * 180.0 / kotlin.math.PI)
        }
        math.registerMathFunction("rad") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(value * kotlin.math.PI / 180.0)
        }
        // A missing or non-number seed becomes 0, so randomseed() with no arguments gives a
        // repeatable sequence; float seeds are truncated.
        math.registerMathFunction("randomseed") { args ->
            val seedValue = when (val seedArg = args.getOrNull(0)) {
                is LuaInteger -> seedArg.value
                is LuaNumber -> seedArg.value.toLong()
                else -> 0L
            }
            random = Random(seedValue)
            LuaNil
        }
        math.registerMathFunction("random") { args ->
            if (args.isEmpty()) {
                // With no arguments the result is a float in [0, 1).
                LuaNumber(random.nextDouble())
            } else {
                // A float with a fractional part gives nil because parseToInteger rejects it. A
                // non-integer second argument is treated as absent, so random(3, "x") behaves like
                // random(3).
                val firstInt = parseToInteger(args[0]) as? LuaInteger ?: return@registerMathFunction LuaNil
                val secondArg = args.getOrNull(1)?.let { parseToInteger(it) as? LuaInteger }
                val low: Long
                val high: Long
                // One argument m selects the range [1, m]; two arguments select [low, high], both
                // ends inclusive.
                if (secondArg == null) {
                    low = 1L
                    high = firstInt.value
                } else {
                    low = firstInt.value
                    high = secondArg.value
                }
                // An empty range returns nil rather than raising an error.
                if (high < low) return@registerMathFunction LuaNil
                // For low 1 and high 6 the range is 6, and nextLong picks an offset from 0 to 5.
                val range = high - low + 1L
                val offset = if (range > 0) random.nextLong(range) else 0L
                LuaInteger(low + offset)
            }
        }
        math.registerMathFunction("ult") { args ->
            val a = parseToInteger(args.getOrNull(0) ?: LuaNil) as? LuaInteger ?: return@registerMathFunction LuaNil
            val b = parseToInteger(args.getOrNull(1) ?: LuaNil) as? LuaInteger ?: return@registerMathFunction LuaNil
            // Compares the bit patterns as unsigned, so ult(1, -1) is true because -1 reads as the
            // largest unsigned value.
            LuaBoolean(a.value.toULong() < b.value.toULong())
        }
        math.registerMathFunction("fmod") { args ->
            val x = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            val y = parseToNumberValue(args.getOrNull(1) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // Kotlin's % on Doubles keeps the sign of x: fmod(-7, 3) gives -1.0, and the result is
            // a float even for integer inputs.
            LuaNumber(x % y)
        }
        math.registerMathFunction("exp") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.exp(value))
        }
        math.registerMathFunction("log") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            // A non-numeric base is ignored and gives the natural log; with a base the result is
            // ln(x)/ln(b), so log(8, 2) is about 3.0.
            val base = args.getOrNull(1)?.let { parseToNumberValue(it) }
            if (base == null) {
                LuaNumber(kotlin.math.ln(value))
            } else {
                LuaNumber(kotlin.math.ln(value) / kotlin.math.ln(base))
            }
        }
        math.registerMathFunction("log10") { args ->
            val value = parseToNumberValue(args.getOrNull(0) ?: LuaNil) ?: return@registerMathFunction LuaNil
            LuaNumber(kotlin.math.log10(value))
        }
        math.registerMathFunction("modf") { args ->
            val value = args.getOrNull(0) ?: LuaNil
            if (value is LuaInteger) {
                // An integer input is returned as it is, paired with the float 0.0.
                return@registerMathFunction LuaMultiValue(listOf(value, LuaNumber(0.0)))
            }
            val number = parseToNumberValue(value) ?: return@registerMathFunction LuaNil
            // toLong truncates toward zero, so modf(-3.7) gives the integer -3 and a fractional
            // part of about -0.7.
            val intPart = number.toLong().toDouble()
            val fracPart = number - intPart
            LuaMultiValue(listOf(LuaInteger(intPart.toLong()), LuaNumber(fracPart)))
        }
    }

    private fun installStringLibrary() {
        val string = LuaTable.of(emptyList())
        // All string functions work on Kotlin UTF-16 strings, so lengths and positions count
        // chars, not bytes.
        globalEnv.defineLocal("string", string)
        string.registerStringFunction("len") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            // Counts UTF-16 units: a character outside the Basic Multilingual Plane counts 2 here
            // but 1 in utf8.len. Only LuaString is accepted; numbers give nil.
            LuaInteger(text.length.toLong())
        }
        string.registerStringFunction("sub") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            // Bounds must be LuaInteger values; a float or string bound falls back to the default.
            val start = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: 1
            val end = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: -1
            // normalizeSlice turns the bounds into clamped 1-based inclusive positions: "hello"
            // with -3 and -1 becomes 3..5, giving "llo".
            val (normalizedStart, normalizedEnd) = normalizeSlice(start, end, text.length)
            // A start past the end gives the empty string, for example sub("abc", 3, 2).
            val result = if (normalizedStart > normalizedEnd) "" else text.substring(normalizedStart - 1, normalizedEnd)
            LuaString(result)
        }
        string.registerStringFunction("byte") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val start = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: 1
            // The end defaults to the start, so byte(s) returns only the first code.
            val end = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: start
            val (normalizedStart, normalizedEnd) = normalizeSlice(start, end, text.length)
            val values = mutableListOf<LuaValue>()
            for (index in normalizedStart..normalizedEnd) {
                // Returns UTF-16 char codes rather than encoded bytes.
                values += LuaInteger(text[index - 1].code.toLong())
            }
            when (values.size) {
                0 -> LuaNil
                1 -> values[0]
                else -> LuaMultiValue(values)
            }
        }
        // Non-numeric arguments are skipped silently, and Int.toChar keeps only the low 16 bits of
        // each code.
        string.registerStringFunction("char") { args ->
            val text = args.mapNotNull { arg ->
                when (arg) {
                    is LuaInteger -> arg.value.toInt()
                    is LuaNumber -> arg.value.toInt()
                    else -> null
                }
            }.map { code -> code.toChar() }.joinToString(separator = "")
            LuaString(text)
        }
        string.registerStringFunction("lower") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value.orEmpty()
            LuaString(text.lowercase())
        }
        string.registerStringFunction("upper") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value.orEmpty()
            LuaString(text.uppercase())
        }
        string.registerStringFunction("reverse") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value.orEmpty()
            LuaString(text.reversed())
        }
        string.registerStringFunction("rep") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            // The count is truncated to Int; any non-number count makes the result nil.
            val count = when (val value = args.getOrNull(1)) {
                is LuaInteger -> value.value.toInt()
                is LuaNumber -> value.value.toInt()
                else -> return@registerStringFunction LuaNil
            }
            val separator = (args.getOrNull(2) as? LuaString)?.value
            // Zero or a negative count gives the empty string. The separator goes only between
            // copies: rep("ab", 3, ",") gives "ab,ab,ab".
            if (count <= 0) {
                LuaString("")
            } else if (separator == null) {
                LuaString(text.repeat(count))
            } else {
                LuaString(List(count) { text }.joinToString(separator))
            }
        }
        string.registerStringFunction("find") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val pattern = (args.getOrNull(1) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val init = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: 1
            // Only a literal true enables plain search; any other fourth argument falls through to
            // pattern matching.
            val plain = (args.getOrNull(3) as? LuaBoolean)?.value == true
            if (plain) {
                // luaInitToIndex turns the 1-based init into a 0-based start; find("hello", "ll",
                // 1, true) gives 3, 4.
                val start = luaInitToIndex(text, init)
                val idx = text.indexOf(pattern, start)
                if (idx < 0) LuaNil
                else LuaMultiValue(listOf(
                    LuaInteger((idx + 1).toLong()),
                    LuaInteger((idx + pattern.length).toLong())
                ))
            } else {
                // Pattern search goes through the regex translation, so an unsupported pattern
                // item raises an error from there.
                stringFindPattern(text, pattern, init)
            }
        }
        string.registerStringFunction("match") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val pattern = (args.getOrNull(1) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val init = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: 1
            // Returns the captures when the pattern has them, otherwise the whole match, or nil
            // when nothing matches.
            stringMatchPattern(text, pattern, init)
        }
        string.registerStringFunction("gsub") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val pattern = (args.getOrNull(1) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val replacement = args.getOrNull(2) ?: return@registerStringFunction LuaNil
            // Only an integer limit is used; a missing or float fourth argument means no limit.
            val maxReplacements = (args.getOrNull(3) as? LuaInteger)?.value?.toInt()
            stringGsub(text, pattern, replacement, maxReplacements)
        }
        string.registerStringFunction("gmatch") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            val pattern = (args.getOrNull(1) as? LuaString)?.value ?: return@registerStringFunction LuaNil
            // Returns a stateful iterator function rather than a (function, state, control)
            // triple.
            stringGmatch(text, pattern)
        }
        string.registerStringFunction("format") { args ->
            val format = (args.getOrNull(0) as? LuaString)?.value
                ?: throw IllegalStateException("bad argument #1 to 'format' (string expected)")
            // Every value after the format string is handed to the formatter, which consumes one
            // value for each conversion.
            LuaString(stringFormat(format, args.drop(1)))
        }
    }

    private fun installTableLibrary() {
        val table = LuaTable.of(emptyList())
        globalEnv.defineLocal("table", table)
        // pack：将参数打包为带 n 字段的表
        val dummyLocation = LuaLocation(1, 1, 0)
        table.registerTableFunction("pack") { args ->
            val packed = LuaTable.of(emptyList())
            for (index in args.indices) {
                packed.set(LuaInteger((index + 1).toLong()), args[index])
            }
            // n records the argument count even when values are nil, so pack(1, nil) has n equal
            // to 2.
            packed.setString("n", LuaInteger(args.size.toLong()))
            packed
        }
        // unpack：将表元素展开为多返回值
        table.registerTableFunction("unpack") { args ->
            val t = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val start = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: 1
            // The end defaults to luaLen of the table; a start beyond the end produces no
            // elements.
            val end = (args.getOrNull(2) as? LuaInteger)?.value?.toInt()
                ?: luaLen(t, dummyLocation, "").value.toInt()
            val results = (start..end).map { i -> t.get(LuaInteger(i.toLong())) ?: LuaNil }
            // No elements gives a single nil rather than zero values, one element is returned as
            // is, and more become a multi-value.
            when (results.size) {
                0 -> LuaNil
                1 -> results[0]
                else -> LuaMultiValue(results)
            }
        }
        table.registerTableFunction("insert") { args ->
            val value = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val length = luaLen(value, LuaLocation(1, 1, 0), "").value.toInt()
            if (args.size == 2) {
                // The two-argument form appends at length + 1.
                value.set(LuaInteger((length + 1).toLong()), args[1])
                LuaNil
            } else {
                // A non-integer position falls back to appending; the position is not
                // range-checked.
                val position = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: (length + 1)
                val item = args.getOrNull(2) ?: LuaNil
                var index = length
                // Shifting runs from the top down so that no element is overwritten before it has
                // moved: inserting x at 2 into {a, b, c} moves c to 4 and b to 3, then stores x at
                // 2.
                while (index >= position) {
                    val moved = value.get(LuaInteger(index.toLong())) ?: LuaNil
                    value.set(LuaInteger((index + 1).toLong()), moved)
                    index -= 1
                }
                value.set(LuaInteger(position.toLong()), item)
                LuaNil
            }
        }
        table.registerTableFunction("remove") { args ->
            val value = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val length = luaLen(value, LuaLocation(1, 1, 0), "").value.toInt()
            // The position defaults to the last element.
            val position = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: length
            // A position outside 1..length, which includes any position on an empty table, returns
            // nil and leaves the table unchanged.
            if (position !in 1..length) {
                LuaNil
            } else {
                val removed = value.get(LuaInteger(position.toLong())) ?: LuaNil
                var index = position
                // Each later element moves down one slot before the last slot is cleared: removing
                // 1 from {a, b, c} gives {b, c} and returns a.
                while (index < length) {
                    val moved = value.get(LuaInteger((index + 1).toLong())) ?: LuaNil
                    value.set(LuaInteger(index.toLong()), moved)
                    index += 1
                }
                value.set(LuaInteger(length.toLong()), LuaNil)
                removed
            }
        }
        table.registerTableFunction("concat") { args ->
            val value = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val separator = (args.getOrNull(1) as? LuaString)?.value.orEmpty()
            val start = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: 1
            val end = (args.getOrNull(3) as? LuaInteger)?.value?.toInt()
                ?: luaLen(value, LuaLocation(1, 1, 0), "").value.toInt()
            val parts = buildList {
                for (index in start..end) {
                    // Every element is passed through baseToString, so numbers, nils and tables
                    // become text instead of raising an error.
                    add(baseToString(value.get(LuaInteger(index.toLong())) ?: LuaNil))
                }
            }
            LuaString(parts.joinToString(separator))
        }
        table.registerTableFunction("move") { args ->
            val src = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val f = (args.getOrNull(1) as? LuaInteger)?.value ?: return@registerTableFunction LuaNil
            val e = (args.getOrNull(2) as? LuaInteger)?.value ?: return@registerTableFunction LuaNil
            val t = (args.getOrNull(3) as? LuaInteger)?.value ?: return@registerTableFunction LuaNil
            val dst = (args.getOrNull(4) as? LuaTable) ?: src
            // Nothing is copied when e is less than f, but the destination is still returned.
            if (e >= f) {
                val count = (e - f + 1).toInt()
                // Values are read into a buffer before any write, so an overlapping move inside
                // one table, such as move(t, 1, 3, 2), shifts elements right without repeating the
                // first one.
                val values = ArrayList<LuaValue>(count)
                for (i in 0 until count) {
                    values.add(src.get(LuaInteger(f + i)) ?: LuaNil)
                }
                for (i in 0 until count) {
                    dst.set(LuaInteger(t + i), values[i])
                }
            }
            dst
        }
        table.registerTableFunction("sort") { args ->
            val value = args.getOrNull(0) as? LuaTable ?: return@registerTableFunction LuaNil
            val comparator = args.getOrNull(1) as? LuaCallableValue
            val length = luaLen(value, LuaLocation(1, 1, 0), "").value.toInt()
            // Elements 1..length are copied out, sorted as a list and written back, so keys
            // outside that range are untouched.
            val items = (1..length).map { index -> value.get(LuaInteger(index.toLong())) ?: LuaNil }.toMutableList()
            // sortWith on a MutableList is a stable sort, so elements that compare equal keep
            // their relative order.
            items.sortWith(Comparator { a, b ->
                if (comparator != null) {
                    val result = comparator.call(listOf(a, b), LuaLocation(1, 1, 0), "")
                    // A truthy result orders a before b. Otherwise the call is repeated with b and
                    // a, and when neither orders first the two count as equal.
                    if (result == LuaNil || (result as? LuaBoolean)?.value == false) {
                        val reverse = comparator.call(listOf(b, a), LuaLocation(1, 1, 0), "")
                        if (reverse == LuaNil || (reverse as? LuaBoolean)?.value == false) 0 else 1
                    } else -1
                } else {
                    // 默认按数值 / 字符串比较；两者都为字符串时按字典序
                    if ((a is LuaInteger || a is LuaNumber) && (b is LuaInteger || b is LuaNumber)) {
                        val an = if (a is LuaInteger) a.value.toDouble() else (a as LuaNumber).value
                        val bn = if (b is LuaInteger) b.value.toDouble() else (b as LuaNumber).value
                        // An integer and a float are compared as Doubles, so 2 and 2.0 count as
                        // equal.
                        an.compareTo(bn)
                    } else if (a is LuaString && b is LuaString) {
                        a.value.compareTo(b.value)
                    } else {
                        // Mixed types, such as a number and a string, throw, and the exception
                        // propagates out of sort.
                        throw IllegalStateException("attempt to compare ${a::class.simpleName} with ${b::class.simpleName}")
                    }
                }
            })
            // The sorted list overwrites positions 1..length in place.
            items.forEachIndexed { index, item -> value.set(LuaInteger((index + 1).toLong()), item) }
            LuaNil
        }
    }

    private fun installUtf8Library() {
        // utf8 functions work on code points decoded from UTF-16 surrogate pairs; a lone surrogate
        // counts as one code point.
        val utf8 = LuaTable.of(emptyList())
        globalEnv.defineLocal("utf8", utf8)
        utf8.registerUtf8Function("len") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerUtf8Function LuaNil
            // A character outside the Basic Multilingual Plane counts 1 here, while string.len
            // gives 2.
            LuaInteger(countCodePoints(text).toLong())
        }
        utf8.registerUtf8Function("char") { args ->
            val builder = StringBuilder()
            for (arg in args) {
                val codePoint = when (arg) {
                    is LuaInteger -> arg.value.toInt()
                    is LuaNumber -> arg.value.toInt()
                    else -> return@registerUtf8Function LuaNil
                }
                // A code below 0 or above 0x10FFFF, or any non-number argument, makes the whole
                // result nil.
                if (codePoint !in 0..0x10FFFF) return@registerUtf8Function LuaNil
                appendCodePoint(builder, codePoint)
            }
            LuaString(builder.toString())
        }
        utf8.registerUtf8Function("codepoint") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerUtf8Function LuaNil
            val start = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: 1
            val end = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: start
            // Positions are code-point positions, not byte offsets: codepoint("héllo", 2, 3)
            // returns 233 and 108.
            val codePoints = text.toCodePoints()
            // The start is clamped to 1..size+1 and the end to 0..size; a start past the end gives
            // nil.
            val startIndex = start.coerceIn(1, codePoints.size + 1)
            val endIndex = end.coerceIn(0, codePoints.size)
            if (startIndex > endIndex) {
                LuaNil
            } else {
                val values = (startIndex..endIndex).map { index -> LuaInteger(codePoints[index - 1].toLong()) }
                if (values.size == 1) values[0] else LuaMultiValue(values)
            }
        }
        utf8.registerUtf8Function("offset") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value ?: return@registerUtf8Function LuaNil
            val n = (args.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: return@registerUtf8Function LuaNil
            // With a negative n the start defaults to one past the last code point.
            val start = (args.getOrNull(2) as? LuaInteger)?.value?.toInt() ?: if (n < 0) countCodePoints(text) + 1 else 1
            val codePoints = text.toCodePoints()
            // Works purely in code-point positions: a positive n gives start + n - 1, a negative n
            // gives start + n. For example offset(s, 2) from start 1 is 2.
            val target = if (n > 0) start - 1 + n else start + n
            if (n == 0) {
                LuaInteger(start.toLong())
            } else if (target in 1..codePoints.size + 1) {
                LuaInteger(target.toLong())
            } else {
                LuaNil
            }
        }
        utf8.registerUtf8Function("codes") { args ->
            val text = (args.getOrNull(0) as? LuaString)?.value
                ?: throw IllegalStateException("bad argument #1 to 'codes' (string expected)")
            val codePoints = text.toCodePoints()
            // The iterator closes over the decoded array and ignores the state argument; the
            // control value is the previous position, starting from 0.
            val iterator = LuaFunction { iterArgs ->
                val index = (iterArgs.getOrNull(1) as? LuaInteger)?.value?.toInt() ?: 0
                val next = index + 1
                if (next <= 0 || next > codePoints.size) {
                    LuaNil
                } else {
                    // Yields the pair (position, code point), with positions counted in code
                    // points from 1.
                    LuaMultiValue(listOf(LuaInteger(next.toLong()), LuaInteger(codePoints[next - 1].toLong())))
                }
            }
            LuaMultiValue(listOf(NativeFunctionValue("utf8.codes.iter", iterator), LuaString(text), LuaInteger(0L)))
        }
    }

    private fun baseToString(value: LuaValue): String {
        // Shared by tostring, print, warn, table.concat, gsub replacements and format %s and %q.
        return LuaValueStringifier.stdlib(value)
    }

    // 字符串转数字；base 为 null 时按 Lua 字面量规则（含 0x 十六进制），否则按给定进制（2..36）解析整数
    private fun parseToNumber(text: String, base: Int?): LuaValue {
        // Whitespace is trimmed from both ends before parsing.
        val trimmed = text.trim()
        if (base == null) {
            if (!trimmed.startsWith("0x") && !trimmed.startsWith("0X")) {
                if (trimmed.none { it == '.' || it == 'e' || it == 'E' }) {
                    // A decimal string without a point or exponent is tried as a Long first, so
                    // "42" gives the integer 42. A value too large for Long falls through to the
                    // Double parse and becomes a float.
                    val longValue = trimmed.toLongOrNull()
                    if (longValue != null) {
                        return LuaInteger(longValue)
                    }
                }
                val doubleValue = trimmed.toDoubleOrNull() ?: return LuaNil
                return LuaNumber(doubleValue)
            }
            // A hex literal with a p exponent or a point is parsed as a float; otherwise it must
            // fit a Long, so "0x1F" gives the integer 31.
            val hasExponent = trimmed.contains('p', ignoreCase = true)
            val hasDot = trimmed.contains('.')
            if (!hasExponent && !hasDot) {
                val longValue = trimmed.removePrefix("0x").removePrefix("0X").toLongOrNull(16) ?: return LuaNil
                return LuaInteger(longValue)
            }
            val doubleValue = trimmed.toDoubleOrNull() ?: return LuaNil
            return LuaNumber(doubleValue)
        }
        // An explicit base outside 2..36 gives nil.
        if (base !in 2..36) {
            return LuaNil
        }
        val lower = trimmed.lowercase()
        // The sign is handled apart from the digits: "-ff" in base 16 gives -255.
        val sign = if (lower.startsWith("-")) -1 else 1
        val digits = lower.removePrefix("-").removePrefix("+")
        // A 0x prefix is accepted only when the base is 16.
        val withoutPrefix = if (base == 16 && (digits.startsWith("0x") || digits.startsWith("0X"))) {
            digits.removePrefix("0x").removePrefix("0X")
        } else {
            digits
        }
        // Any character that is not a digit of the base fails the whole parse, so "z" in base 10
        // gives nil.
        val longValue = withoutPrefix.toLongOrNull(base) ?: return LuaNil
        return LuaInteger(longValue * sign)
    }

    private fun parseToNumber(value: LuaValue, base: Int?): LuaValue {
        // Numbers pass through unchanged, strings are parsed, and every other type becomes nil.
        return when (value) {
            is LuaInteger -> value
            is LuaNumber -> value
            is LuaString -> parseToNumber(value.value, base)
            else -> LuaNil
        }
    }

    private fun parseToNumberValue(value: LuaValue): Double? {
        // Converts to Double for the math functions. Strings follow the literal rules, so "0x10"
        // gives 16.0 and "abc" gives null.
        return when (value) {
            is LuaInteger -> value.value.toDouble()
            is LuaNumber -> value.value
            is LuaString -> {
                val integer = parseToNumber(value.value, null) as? LuaInteger
                if (integer != null) {
                    integer.value.toDouble()
                } else {
                    (parseToNumber(value.value, null) as? LuaNumber)?.value
                }
            }
            else -> null
        }
    }

    // 转为整数；浮点数仅在没有小数部分时可转换，无法转换返回 null
    private fun parseToInteger(value: LuaValue): LuaValue? {
        // Integers pass through unchanged.
        if (value is LuaInteger) {
            return value
        }
        if (value is LuaNumber) {
            val longValue = value.value.toLong()
            // A float converts only when it has no fractional part: 3.0 gives 3 and 3.5 gives
            // null. NaN and infinities fail the checks, and 1e300 saturates toLong to
            // Long.MAX_VALUE, whose Double differs, so it gives null too.
            return if (abs(value.value) <= Double.MAX_VALUE && value.value == longValue.toDouble()) {
                LuaInteger(longValue)
            } else {
                null
            }
        }
        if (value is LuaString) {
            // Only strings that read as integer literals convert, so the string "3.0" gives null
            // even though the float 3.0 gives 3.
            val parsed = parseToNumber(value.value, null)
            if (parsed is LuaInteger) {
                return parsed
            }
        }
        return null
    }

    private fun stringGmatch(text: String, pattern: String): LuaValue {
        val regex = luaPatternToRegex(pattern)
        // All matches come lazily from one iterator created here. Each call of the returned
        // function advances it and ignores its arguments, and nil marks the end.
        val matches = regex.findAll(text, 0).iterator()
        val iterator = LuaFunction { _ ->
            if (matches.hasNext()) {
                val match = matches.next()
                // Groups that did not take part in a match appear in groupValues as empty strings.
                val captures = match.groupValues.drop(1)
                when (captures.size) {
                    0 -> LuaString(match.value)
                    1 -> LuaString(captures[0])
                    else -> LuaMultiValue(captures.map { LuaString(it) })
                }
            } else {
                LuaNil
            }
        }
        return NativeFunctionValue("string.gmatch.iter", iterator)
    }

    private fun stringGsub(
        text: String,
        pattern: String,
        replacement: LuaValue,
        maxReplacements: Int?
    ): LuaValue {
        val regex = luaPatternToRegex(pattern)
        val limit = maxReplacements ?: Int.MAX_VALUE
        // A limit of zero or less returns the original text and a count of 0.
        if (limit <= 0) return LuaMultiValue(listOf(LuaString(text), LuaInteger(0)))
        var count = 0
        val builder = StringBuilder()
        var cursor = 0
        val matchIterator = regex.findAll(text, 0).iterator()
        while (matchIterator.hasNext() && count < limit) {
            val match = matchIterator.next()
            // Copies the unmatched text between the previous match and this one.
            builder.append(text, cursor, match.range.first)
            builder.append(gsubReplacement(replacement, match))
            // The cursor moves past the match, so the next copy starts right after the replaced
            // text.
            cursor = match.range.last + 1
            count += 1
        }
        // Whatever follows the last replaced match is copied once, whether matches ran out or the
        // limit was reached.
        builder.append(text.substring(cursor))
        return LuaMultiValue(listOf(LuaString(builder.toString()), LuaInteger(count.toLong())))
    }

    private fun gsubReplacement(replacement: LuaValue, match: MatchResult): String {
        val captures = match.groupValues.drop(1).map { LuaString(it) }
        // With no captures the whole match stands in as the single key or call argument.
        val capturesForCall = captures.ifEmpty { listOf(LuaString(match.value)) }
        return when (replacement) {
            is LuaString -> expandGsubTemplate(replacement.value, match)
            is LuaTable -> {
                val key = capturesForCall.first()
                val value = replacement.get(key) ?: LuaNil
                if (value == LuaNil) match.value else baseToString(value)
            }
            is LuaCallableValue -> {
                val callLocation = LuaLocation(1, 1, 0)
                val result = replacement.call(capturesForCall, callLocation, "")
                // nil and false keep the matched text, true becomes the text "true", and any other
                // result is converted with baseToString.
                if (result == LuaNil) match.value
                else if (result is LuaBoolean) (if (!result.value) match.value else "true")
                else baseToString(result)
            }
            else -> throw IllegalStateException("gsub: 不支持的替换类型：${replacement::class.simpleName}")
        }
    }

    private fun expandGsubTemplate(template: String, match: MatchResult): String {
        val builder = StringBuilder()
        var index = 0
        // "%1" inserts group 1, "%0" the whole match and "%%" a percent sign; "<%1>" with capture
        // "ab" gives "<ab>".
        while (index < template.length) {
            val ch = template[index]
            if (ch != '%') {
                builder.append(ch)
                index += 1
                continue
            }
            val next = index + 1
            if (next >= template.length) {
                // A trailing lone % is kept as a literal.
                builder.append('%')
                break
            }
            when (val digit = template[next]) {
                '%' -> builder.append('%')
                '0' -> builder.append(match.value)
                in '1'..'9' -> {
                    val groupIndex = digit - '0'
                    // A group number beyond the pattern's groups inserts nothing.
                    builder.append(match.groupValues.getOrNull(groupIndex).orEmpty())
                }
                else -> builder.append(digit)
            }
            index += 2
        }
        return builder.toString()
    }

    private fun stringMatchPattern(text: String, pattern: String, init: Int): LuaValue {
        val start = luaInitToIndex(text, init)
        // The search starts at the converted init position; no match gives nil.
        val match = luaPatternToRegex(pattern).find(text, start) ?: return LuaNil
        val captures = match.groupValues.drop(1)
        return when (captures.size) {
            0 -> LuaString(match.value)
            1 -> LuaString(captures[0])
            else -> LuaMultiValue(captures.map { LuaString(it) })
        }
    }

    private fun stringFindPattern(text: String, pattern: String, init: Int): LuaValue {
        val start = luaInitToIndex(text, init)
        val match = luaPatternToRegex(pattern).find(text, start) ?: return LuaNil
        // Both positions are 1-based and inclusive. An empty match at 0-based k has range k..k-1,
        // which gives start k+1 and end k, so the end sits one before the start.
        val startIdx = match.range.first + 1
        val endIdx = match.range.last + 1
        val captures = match.groupValues.drop(1).map { LuaString(it) }
        return if (captures.isEmpty()) {
            LuaMultiValue(listOf(LuaInteger(startIdx.toLong()), LuaInteger(endIdx.toLong())))
        } else {
            // Captures follow the two positions as extra string values.
            LuaMultiValue(listOf(LuaInteger(startIdx.toLong()), LuaInteger(endIdx.toLong())) + captures)
        }
    }

    private fun luaInitToIndex(text: String, init: Int): Int {
        // Init 1 maps to 0 and 0 also maps to 0; a negative init counts from the end, so -2 on
        // "hello" gives 3.
        val normalized = when {
            init > 0 -> init - 1
            init == 0 -> 0
            else -> text.length + init
        }
        // Positions beyond the text are clamped to its length, where only an empty pattern can
        // still match.
        return normalized.coerceIn(0, text.length)
    }

    private fun luaPatternToRegex(pattern: String): Regex {
        // The pattern is translated and compiled again on each call; nothing is cached.
        return Regex(luaPatternToRegexString(pattern))
    }

    private fun luaPatternToRegexString(pattern: String): String {
        // Lua classes become ASCII character classes, the quantifiers . + * ? and parentheses pass
        // through as regex syntax, and ^ and $ anchor only at the pattern's ends. Every other
        // character is escaped as a literal.
        val builder = StringBuilder()
        var index = 0
        while (index < pattern.length) {
            val ch = pattern[index]
            when (ch) {
                '%' -> {
                    val nextIndex = index + 1
                    // A trailing lone % is treated as a literal percent sign.
                    if (nextIndex >= pattern.length) {
                        builder.append('%')
                        index += 1
                        continue
                    }
                    val next = pattern[nextIndex]
                    when (next) {
                        'a' -> builder.append("[A-Za-z]")
                        'c' -> builder.append("[\\x00-\\x1F\\x7F]")
                        'd' -> builder.append("[0-9]")
                        'l' -> builder.append("[a-z]")
                        'p' -> builder.append("[\\p{Punct}]")
                        's' -> builder.append("\\s")
                        'u' -> builder.append("[A-Z]")
                        'w' -> builder.append("[A-Za-z0-9_]")
                        'x' -> builder.append("[0-9A-Fa-f]")
                        'z' -> builder.append("\\x00")
                        'A' -> builder.append("[^A-Za-z]")
                        'C' -> builder.append("[^\\x00-\\x1F\\x7F]")
                        'D' -> builder.append("[^0-9]")
                        'L' -> builder.append("[^a-z]")
                        'P' -> builder.append("[^\\p{Punct}]")
                        'S' -> builder.append("\\S")
                        'U' -> builder.append("[^A-Z]")
                        'W' -> builder.append("[^A-Za-z0-9_]")
                        'X' -> builder.append("[^0-9A-Fa-f]")
                        'Z' -> builder.append("[^\\x00]")
                        'f', 'b' -> throw IllegalStateException("pattern: 暂不支持 %$next")
                        else -> builder.append(Regex.escape(next.toString()))
                    }
                    index += 2
                }
                '.', '+', '*', '?', '(', ')' -> {
                    builder.append(ch)
                    index += 1
                }
                '-' -> {
                    // Lua's lazy '-' becomes the regex lazy star applied to the preceding atom, so
                    // "a-" is "a*?". With no single-character item before it, '-' is a literal dash.
                    if (followsSingleItem(pattern, index)) builder.append("*?")
                    else builder.append(Regex.escape(ch.toString()))
                    index += 1
                }
                '^' -> {
                    // ^ anchors only as the first character of the pattern; anywhere else it is
                    // literal.
                    if (index == 0) builder.append('^') else builder.append(Regex.escape(ch.toString()))
                    index += 1
                }
                '$' -> {
                    // $ anchors only as the last character of the pattern; anywhere else it is
                    // literal.
                    if (index == pattern.lastIndex) builder.append('$')
                    else builder.append(Regex.escape(ch.toString()))
                    index += 1
                }
                '[' -> {
                    // Returns the translated set and the index just after its closing bracket.
                    val parsed = parseLuaCharClass(pattern, index)
                    builder.append(parsed.first)
                    index = parsed.second
                }
                else -> {
                    builder.append(Regex.escape(ch.toString()))
                    index += 1
                }
            }
        }
        return builder.toString()
    }

    private fun followsSingleItem(pattern: String, index: Int): Boolean {
        // A dash at the start has no item before it.
        if (index == 0) return false
        var percents = 0
        // Counts the run of % signs before the previous character. An odd count means that
        // character was escaped, as in "%d-" or "%%-", so the dash quantifies it.
        while (index - 2 - percents >= 0 && pattern[index - 2 - percents] == '%') percents += 1
        if (percents % 2 == 1) return true
        // A quantifier or parenthesis before the dash leaves nothing to repeat. A previous dash
        // counts as an item only if it was itself literal, and ^ counts only when it is not the
        // leading anchor.
        return when (pattern[index - 1]) {
            '*', '+', '?', '(', ')' -> false
            '-' -> !followsSingleItem(pattern, index - 1)
            '^' -> index - 1 != 0
            else -> true
        }
    }

    private fun parseLuaCharClass(pattern: String, start: Int): Pair<String, Int> {
        val builder = StringBuilder()
        builder.append('[')
        var index = start + 1
        // A ^ right after the opening bracket negates the set.
        if (index < pattern.length && pattern[index] == '^') {
            builder.append('^')
            index += 1
        }
        while (index < pattern.length) {
            val ch = pattern[index]
            // Characters are copied as they are, so ranges such as a-z carry over unchanged until
            // the first closing bracket.
            if (ch == ']') {
                builder.append(']')
                index += 1
                return builder.toString() to index
            }
            if (ch == '%') {
                val nextIndex = index + 1
                if (nextIndex >= pattern.length) {
                    throw IllegalStateException("pattern: 字符集未闭合")
                }
                // Inside a set only %a, %d, %l, %u, %w and %x expand; any other escaped character
                // is added as a literal.
                when (val next = pattern[nextIndex]) {
                    'a' -> builder.append("A-Za-z")
                    'd' -> builder.append("0-9")
                    'l' -> builder.append("a-z")
                    'u' -> builder.append("A-Z")
                    'w' -> builder.append("A-Za-z0-9_")
                    'x' -> builder.append("0-9A-Fa-f")
                    else -> builder.append(Regex.escape(next.toString()))
                }
                index += 2
                continue
            }
            if (ch == '\\') {
                // A backslash is doubled so the regex reads it as a literal member of the set.
                builder.append('\\')
            }
            builder.append(ch)
            index += 1
        }
        // Reaching the end of the pattern without ] raises an error.
        throw IllegalStateException("pattern: 字符集未闭合")
    }

    private fun stringFormat(format: String, args: List<LuaValue>): String {
        val builder = StringBuilder()
        var index = 0
        var argIndex = 0
        // Copies literal text and handles each % conversion as
        // %[flags][width][.precision]specifier, taking one argument per conversion in order.
        while (index < format.length) {
            val ch = format[index]
            if (ch != '%') {
                builder.append(ch)
                index += 1
                continue
            }
            val nextIndex = index + 1
            if (nextIndex >= format.length) {
                // A trailing lone % is written as a literal percent sign.
                builder.append('%')
                break
            }
            if (format[nextIndex] == '%') {
                builder.append('%')
                index += 2
                continue
            }
            // Spec: %[flags][width][.precision]specifier
            // flags: -, +, 0, <space>, #
            var fNext = nextIndex
            var padChar = ' '  // padding character: ' ' or '0'
            var leftAlign = false
            var signPlus = false
            var signSpace = false
            var alternateForm = false
            var consumed = true
            // Flags may appear in any order and may repeat. A 0 counts as a flag only before the
            // width digits, so in "%05d" the 0 is a flag and 5 is the width.
            while (consumed && fNext < format.length) {
                when (format[fNext]) {
                    '-' -> { leftAlign = true; fNext++ }
                    '+' -> { signPlus = true; fNext++ }
                    ' ' -> { signSpace = true; fNext++ }
                    '0' -> { padChar = '0'; fNext++ }
                    '#' -> { alternateForm = true; fNext++ }
                    else -> consumed = false
                }
            }
            // width
            var width: Int? = null
            if (fNext < format.length && format[fNext].isDigit()) {
                width = 0
                while (fNext < format.length && format[fNext].isDigit()) {
                    // Width digits accumulate in base ten: "12" gives 12.
                    width = width!! * 10 + (format[fNext] - '0')
                    fNext++
                }
            }
            // .precision
            var precision: Int? = null
            // A point with no digits after it means precision 0, as in "%.f".
            if (fNext < format.length && format[fNext] == '.') {
                fNext++
                precision = 0
                while (fNext < format.length && format[fNext].isDigit()) {
                    precision = precision!! * 10 + (format[fNext] - '0')
                    fNext++
                }
            }
            if (fNext >= format.length) {
                throw IllegalStateException("invalid format (missing specifier)")
            }
            val specifier = format[fNext]
            index = fNext + 1

            // A missing argument raises an error; the message counts the format string as #1, so
            // the first value is #2.
            val value = args.getOrNull(argIndex) ?: throw IllegalStateException(
                "bad argument #${argIndex + 2} to 'format' (value expected)"
            )
            argIndex += 1

            // For numeric specifiers we produce the body without padding, apply sign prefix, then pad once.
            var body: String

            when (specifier) {
                'c' -> {
                    // Accepts any code point up to 0x10FFFF and appends it as one or two UTF-16
                    // chars.
                    val code = (parseToInteger(value) as? LuaInteger)?.value?.toInt()
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (integer expected)") // careful: argIndex already incremented
                    if (code !in 0..0x10FFFF) {
                        throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (codepoint out of range)")
                    }
                    val cb = StringBuilder()
                    appendCodePoint(cb, code)
                    body = cb.toString()
                }
                'i', 'd' -> {
                    val number = (parseToInteger(value) as? LuaInteger)?.value
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (integer expected)")
                    body = number.toString()
                }
                'u' -> {
                    val number = (parseToInteger(value) as? LuaInteger)?.value
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (integer expected)")
                    // Negative numbers print as unsigned: -1 gives 18446744073709551615.
                    body = number.toULong().toString()
                }
                'o', 'x', 'X' -> {
                    val number = (parseToInteger(value) as? LuaInteger)?.value
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (number has no integer representation)")
                    // Negative numbers use their two's-complement bits: %x of -1 gives
                    // ffffffffffffffff.
                    val unsignedValue = number.toULong()
                    var raw = when (specifier) {
                        'o' -> unsignedValue.toString(8)
                        'x' -> unsignedValue.toString(16)
                        else -> unsignedValue.toString(16).uppercase()
                    }
                    // `%.0o` and `%.0x` with a 0 value produce the empty string in C
                    if (precision != null) {
                        // Precision sets a minimum digit count: %.4x of 255 gives "00ff".
                        raw = when {
                            precision == 0 && unsignedValue == 0UL -> ""
                            else -> raw.padStart(precision, '0')
                        }
                    }
                    body = raw
                    // '#' flag: octal gets a leading 0 in the digits, hex gets a 0x / 0X prefix placed before any zero padding
                    var prefix = ""
                    // With '#', octal gains one leading 0 and hex gains a 0x or 0X prefix, but
                    // only when the value is non-zero.
                    if (alternateForm) {
                        when (specifier) {
                            'o' -> if (!body.startsWith('0')) body = "0$body"
                            'x' -> if (unsignedValue != 0UL) prefix = "0x"
                            else -> if (unsignedValue != 0UL) prefix = "0X"
                        }
                    }
                    // Zero padding applies only with the 0 flag, no left alignment and no
                    // precision. The prefix goes before the zeros, so %#08x of 255 gives
                    // "0x0000ff".
                    builder.append(padNumber(prefix, body, width, leftAlign, padChar == '0' && !leftAlign && precision == null))
                    continue
                }
                'f' -> {
                    val d = parseToNumberValue(value)
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (number expected)")
                    // Precision defaults to 6. The sign flags and padding are applied after the
                    // when, in the shared code for d, i and f.
                    body = formatFixed(d, precision ?: 6)
                }
                'e', 'E', 'g', 'G' -> {
                    val d = parseToNumberValue(value)
                        ?: throw IllegalStateException("bad argument #${argIndex + 1} to 'format' (number expected)")
                    val isUpper = specifier == 'G' || specifier == 'E'
                    val sign: String
                    // Negative zero is caught by 1/d being negative infinity, so -0.0 prints with
                    // a minus sign.
                    if (d < 0 || (d == 0.0 && 1.0 / d < 0.0)) {
                        sign = "-"
                    } else if (signPlus) {
                        sign = "+"
                    } else if (signSpace) {
                        sign = " "
                    } else {
                        sign = ""
                    }
                    val absVal = abs(d)
                    // The body is built from the absolute value, and the sign is added separately
                    // by padNumber.
                    body = when {
                        d.isNaN() -> if (isUpper) "NAN" else "nan"
                        d.isInfinite() -> if (isUpper) "INF" else "inf"
                        specifier == 'e' || specifier == 'E' ->
                            formatExponent(absVal, precision ?: 6, isUpper, alternateForm)
                        // %g / %G must pick between fixed and exponent
                        else -> formatGeneral(absVal, precision ?: 6, isUpper, alternateForm)
                    }
                    // zero padding only applies to finite values
                    val zeroPad = padChar == '0' && !leftAlign && abs(d) <= Double.MAX_VALUE
                    // apply sign; NaN carries no sign
                    val padded = padNumber(if (d.isNaN()) "" else sign, body, width, leftAlign, zeroPad)
                    builder.append(padded)
                    continue
                }
                'q' -> {
                    // The value is stringified before quoting, so a number comes out as a quoted
                    // string.
                    body = quoteLuaString(baseToString(value))
                }
                's' -> {
                    // Width applies to %s but precision does not.
                    body = baseToString(value)
                }
                else -> {
                    throw IllegalStateException("invalid option '%$specifier' to 'format'")
                }
            }

            // Apply sign prefix (only for numeric)
            val signedNumeric = specifier == 'd' || specifier == 'i' || specifier == 'f'
            // Only d, i and f take the + or space sign flags; c, u, s and q never get a sign.
            if (signedNumeric) {
                if (!body.startsWith('-')) {
                    if (signPlus) body = "+$body"
                    else if (signSpace) body = " $body"
                }
            }
            // pad
            if (width != null && body.length < width) {
                val padStr = (if (leftAlign) ' ' else padChar).toString().repeat(width - body.length)
                body = if (leftAlign) {
                    body + padStr
                } else if (padChar == '0' && signedNumeric && body.isNotEmpty() && body[0] in "+- ") {
                    // zeros go between the sign and the digits
                    body.substring(0, 1) + padStr + body.substring(1)
                } else {
                    padStr + body
                }
            }
            builder.append(body)
        }
        return builder.toString()
    }

    /**
     * Compose: prefix sign + body, pad to width.
     * If leftAlign — pad goes to the right; zero-padding is suppressed.
     * If zeroPad — use '0' as pad but sign precedes the pad zeros.
     */
    private fun padNumber(prefix: String, body: String, width: Int?, leftAlign: Boolean, zeroPad: Boolean): String {
        // Zero padding puts the zeros between prefix and body: prefix "-", body "1.5e+00", width
        // 10 gives "-001.5e+00".
        val result = StringBuilder()
        val full = prefix.length + body.length
        if (width == null || full >= width) {
            result.append(prefix).append(body)
            return result.toString()
        }
        val pad = width - full
        if (leftAlign) {
            result.append(prefix).append(body).append(" ".repeat(pad))
        } else if (zeroPad) {
            result.append(prefix).append("0".repeat(pad)).append(body)
        } else {
            result.append(" ".repeat(pad)).append(prefix).append(body)
        }
        return result.toString()
    }

    /**
     * %e / %E: formats a non-negative value with `precision` digits after the point.
     * `alternateForm` ('#') keeps the point even when precision is 0.
     */
    private fun formatExponent(absVal: Double, precision: Int, isUpper: Boolean, alternateForm: Boolean): String {
        // 12345.0 with precision 2 gives digits "12345" and exponent 4; rounding to three digits
        // gives "123", so the output is "1.23e+04".
        val raw = decimalDigits(absVal)
        val digits = raw.first
        val exp = raw.second
        // Zero skips the decomposition and gives precision+1 zeros with exponent 0, so %.2e of 0
        // gives "0.00e+00".
        val (rounded, roundedExp) = if (absVal == 0.0) Pair("0".repeat(precision + 1), 0) else roundSignificant(digits, exp, precision + 1)
        val first = rounded[0]
        val rest = rounded.substring(1)
        // The point is omitted when precision is 0 unless the '#' flag asks for it.
        val dotStr = if (precision > 0 || alternateForm) "." else ""
        val expStr = exponentSuffix(roundedExp, isUpper)
        return "$first$dotStr$rest$expStr"
    }

    private fun formatFixed(value: Double, precision: Int): String {
        val p = precision.coerceAtLeast(0)
        val negative = value < 0
        val positive = abs(value)
        val scale = pow10Long(p)
        // Scales by 10^p and rounds half up by adding 0.5 and flooring: 3.14159 at p 2 gives
        // floor(314.659), which is 314, printed as "3.14".
        val scaled = floor(positive * scale + 0.5).toLong()
        val intPart = scaled / scale
        val fracPart = scaled % scale
        val body = if (p == 0) intPart.toString()
            else "$intPart." + fracPart.toString().padStart(p, '0')
        // The sign is restored after rounding, so -0.001 at p 2 prints "-0.00".
        return if (negative) "-$body" else body
    }

    // formatGeneral: %g behaviour. Picks exponent or fixed form, strips trailing zeros unless '#' flag.
    private fun formatGeneral(absVal: Double, precision: Int, isUpper: Boolean, alternateForm: Boolean): String {
        // A precision of 0 is treated as 1 significant digit, as in C.
        val p = if (precision == 0) 1 else precision
        val raw = decimalDigits(absVal)
        val digits = raw.first
        val exp = raw.second
        val (rounded, roundedExp) = if (absVal == 0.0) Pair("0".repeat(p), 0) else roundSignificant(digits, exp, p)
        // Exponent form is chosen when the rounded exponent is below -4 or at least the precision.
        // With p 6, 1234567 rounds to "123457" with exponent 6 and prints "1.23457e+06", while
        // 0.0001 has exponent -4 and stays fixed.
        val useExp = roundedExp < -4 || roundedExp >= p
        val body: String
        val expSuffix: String
        if (useExp) {
            body = "${rounded[0]}." + rounded.substring(1)
            expSuffix = exponentSuffix(roundedExp, isUpper)
        } else {
            // fixed form
            if (roundedExp >= 0) {
                // 3.5 at p 6 rounds to "350000" with exponent 0, splitting into "3" and "50000" to
                // give "3.50000" before trimming.
                val whole = rounded.substring(0, roundedExp + 1)
                val tail = rounded.substring(roundedExp + 1)
                body = "$whole." + tail
            } else {
                // 0.000ddddd
                val leadZeros = "0".repeat(-roundedExp - 1)
                // For 0.0001 the exponent -4 gives three leading zeros after "0.", then the six
                // digits "100000".
                body = "0." + leadZeros + rounded
            }
            expSuffix = ""
        }
        // trim trailing zeros and trailing '.' unless # flag
        val finalBody = if (alternateForm) body else body.trimEnd('0').removeSuffix(".")
        return "$finalBody$expSuffix"
    }

    // Decompose a positive double into significand digits and decimal exponent.
    // Returns (digits, exponent) where value == digits.substring(0,1) . digits.substring(1) * 10^exponent.
    private fun decimalDigits(absVal: Double): Pair<String, Int> {
        if (absVal == 0.0) return Pair("0", 0)
        // Double.toString gives the shortest digits that identify the value, in plain form or with
        // an E exponent.
        val repr = absVal.toString() // e.g. "123.456" or "1.0E-5"
        // strip exponent
        var mantissa = repr
        var expFromRepr = 0
        val eIdx = mantissa.indexOfFirst { it == 'e' || it == 'E' }
        if (eIdx >= 0) {
            expFromRepr = mantissa.substring(eIdx + 1).removePrefix("+").toInt()
            mantissa = mantissa.substring(0, eIdx)
        }
        // split int and frac
        val dot = mantissa.indexOf('.')
        val intPart = if (dot >= 0) mantissa.substring(0, dot) else mantissa
        val fracPart = if (dot >= 0) mantissa.substring(dot + 1) else ""
        // e.g. intPart="123", fracPart="456"
        // combine into a decimal string without leading zeros
        // total digits: intPart+fracPart, exponent: (val exp) + (-len(frac)) + len(digits) - 1
        val combined = intPart + fracPart
        // find first nonzero
        var nz = 0
        while (nz < combined.length && combined[nz] == '0') nz++
        val trimmed = combined.substring(nz)
        // For 0.00123 the text "0.00123" combines to "000123", whose first non-zero digit is at
        // index 3. The exponent is therefore 0 + (1 - 3 - 1) = -3, with digits "123".
        val exp = expFromRepr + (intPart.length - nz - 1)
        val digitStr = trimmed.trimEnd('0')
        return Pair(if (digitStr.isNotEmpty()) digitStr else "0", exp)
    }

    // Round digits to `target` significant digits. Returns (rounded digits, new exponent).
    private fun roundSignificant(digits: String, exponent: Int, target: Int): Pair<String, Int> {
        // Digit strings no longer than the target are padded with trailing zeros, and the exponent
        // is unchanged.
        if (digits.length <= target) {
            val padded = digits.padEnd(target, '0')
            return Pair(padded, exponent)
        }
        val cut = target
        val taken = digits.substring(0, cut)
        val nextDigit = digits[cut]
        val arr = taken.toCharArray()
        var carry = nextDigit >= '5'
        var i = cut - 1
        // A carry runs left over every 9 it meets. Rounding "9995" to 3 digits turns all three
        // into zeros and leaves the carry set.
        while (carry && i >= 0) {
            val c = arr[i].code
            if (c == '9'.code) {
                arr[i] = '0'
                i--
            } else {
                arr[i] = (c + 1).toChar()
                carry = false
            }
        }
        val newExp = exponent
        // When the carry passes the first digit, the result becomes 1 followed by zeros and the
        // exponent goes up by one: "9995" at exponent 0 becomes "100" at exponent 1.
        if (carry && i < 0) {
            // prepend '1', exponent++
            val tail = String(arr).substring(0, cut - 1)
            val out = "1" + tail
            return Pair(out, newExp + 1)
        }
        return Pair(String(arr), newExp)
    }

    private fun pow10Long(n: Int): Long {
        var r = 1L
        // Capped at 10^18 because 10^19 does not fit in a Long.
        val nn = n.coerceAtMost(18)
        for (i in 0 until nn) r *= 10L
        return r
    }

    private fun exponentSuffix(exp: Int, isUpper: Boolean): String {
        val sign = if (exp < 0) '-' else '+'
        // The exponent always has at least two digits: 5 gives "e+05", -12 gives "e-12" and 123
        // gives "e+123".
        val absV = Math.abs(exp).toString().padStart(2, '0')
        val e = if (isUpper) 'E' else 'e'
        return "$e$sign$absV"
    }

    // %q: produce a quoted Lua string literal
    private fun quoteLuaString(s: String): String {
        return LuaValueStringifier.quoteStringLiteral(s)
    }

    private fun countCodePoints(text: String): Int {
        var index = 0
        var count = 0
        while (index < text.length) {
            val ch = text[index]
            // A high surrogate followed by a low surrogate counts once; any other char, including
            // a lone surrogate, counts once by itself.
            if (ch.isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate()) {
                index += 2
            } else {
                index += 1
            }
            count += 1
        }
        return count
    }

    private fun String.toCodePoints(): IntArray {
        val values = IntArray(countCodePoints(this))
        var index = 0
        var position = 0
        while (index < length) {
            val ch = this[index]
            if (ch.isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()) {
                val high = ch.code - 0xD800
                val low = this[index + 1].code - 0xDC00
                // Standard UTF-16 decoding: 0xD83D with 0xDE00 gives 0x10000 + (0x3D shl 10) +
                // 0x200, which is 0x1F600.
                values[position] = 0x10000 + (high shl 10) + low
                index += 2
            } else {
                values[position] = ch.code
                index += 1
            }
            position += 1
        }
        return values
    }

    private fun appendCodePoint(builder: StringBuilder, codePoint: Int) {
        // Values up to 0xFFFF are appended as one char, and larger values are split into a
        // surrogate pair, the inverse of toCodePoints.
        if (codePoint <= 0xFFFF) {
            builder.append(codePoint.toChar())
        } else {
            val value = codePoint - 0x10000
            builder.append((0xD800 + (value ushr 10)).toChar())
            builder.append((0xDC00 + (value and 0x3FF)).toChar())
        }
    }

    private fun normalizeSlice(start: Int, end: Int, length: Int): Pair<Int, Int> {
        // A start of 0 becomes 1 and a negative start counts from the end, clamped to 1..length+1.
        // With length 5, a start of -10 becomes -4 and is clamped to 1.
        val normalizedStart = normalizeSliceNorm(length, start).coerceIn(1, length + 1)
        // An end of 0 stays 0 and so selects nothing. Otherwise the end is normalised the same way
        // and clamped to 0..length, so 10 with length 5 becomes 5.
        val normalizedEnd = (if (end == 0) 0 else normalizeSliceNorm(length, end)).coerceIn(0, length)
        return normalizedStart to normalizedEnd
    }

    private fun normalizeSliceNorm(length: Int, index: Int): Int {
        return when {
            // Positive positions are already 1-based; a negative one counts back from the end, so
            // -1 means the last position.
            index > 0 -> index
            index == 0 -> 1
            else -> length + index + 1
        }
    }

    private fun normalizeTableKey(value: LuaValue): LuaValue = when (value) {
        is LuaNumber -> {
            val longValue = value.value.toLong()
            // A finite float with an integral value becomes the integer key, so 2.0 turns into 2;
            // NaN, infinities and fractional values are left as they are.
            if (value.value.isFinite() && value.value == longValue.toDouble()) LuaInteger(longValue)
            else value
        }
        else -> value
    }

    private fun iterationKeys(table: LuaTable): List<LuaValue> {
        val keys = mutableListOf<LuaValue>()
        val arrayLength = table.arrayLength()
        // Array positions 1..arrayLength with non-nil values come first, in index order.
        for (index in 1..arrayLength) {
            val key = LuaInteger(index.toLong())
            if ((table.get(key) ?: LuaNil) != LuaNil) keys += key
        }
        // Only LuaKeyValueField entries are considered. The LinkedHashMap keeps the first position
        // of a repeated key but the last value written for it.
        val hashEntries = LinkedHashMap<LuaValue, LuaValue>()
        table.fields.forEach { entry ->
            val keyValue = entry as? LuaKeyValueField ?: return@forEach
            hashEntries[keyValue.key] = keyValue.value
        }
        val seen = keys.toMutableSet()
        // Hash entries follow in insertion order, skipping nil values and keys already taken from
        // the array part.
        hashEntries.forEach { (key, value) ->
            if (value != LuaNil && seen.add(key)) keys += key
        }
        return keys
    }

    private fun LuaTable.registerMathFunction(name: String, function: LuaFunction) {
        // The native function's name gets the library prefix, such as "math.floor"; functions
        // added this way stay out of the functions map.
        setString(name, NativeFunctionValue("math.$name", function))
    }

    private fun LuaTable.registerStringFunction(name: String, function: LuaFunction) {
        setString(name, NativeFunctionValue("string.$name", function))
    }

    private fun LuaTable.registerTableFunction(name: String, function: LuaFunction) {
        setString(name, NativeFunctionValue("table.$name", function))
    }

    private fun LuaTable.registerUtf8Function(name: String, function: LuaFunction) {
        setString(name, NativeFunctionValue("utf8.$name", function))
    }

    /**
     * Declared as returning Nothing, so a call can be a registration lambda's whole body.
     */
    private fun unsupportedStdlib(name: String): Nothing {
        throw IllegalStateException("标准库函数 '$name' 在当前运行时未实现")
    }

    companion object {
        /**
         * Shared by all instances; print and warn log through it.
         */
        private val logger = Logger.withTag("LuaRuntime")
    }
}
