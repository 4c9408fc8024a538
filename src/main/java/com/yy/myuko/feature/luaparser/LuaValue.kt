package com.yy.myuko.feature.luaparser

import com.yy.myuko.feature.luaparser.internal.LuaChunk
import com.yy.myuko.feature.luaparser.internal.LuaStmt
import com.yy.myuko.feature.luaparser.internal.rawEquals

/** A Lua value as the interpreter sees it. */
sealed interface LuaValue

data object LuaNil : LuaValue

data class LuaBoolean(val value: Boolean) : LuaValue

data class LuaInteger(val value: Long) : LuaValue {
    constructor(value: Int) : this(value.toLong())
}

data class LuaNumber(val value: Double) : LuaValue

data class LuaString(val value: String) : LuaValue

/** Several values at once: function results and varargs. */
data class LuaMultiValue(val values: List<LuaValue>) : LuaValue

/** One field of a table, in the order it was written: positional or keyed. */
sealed interface LuaField

data class LuaArrayField(val value: LuaValue) : LuaField

data class LuaKeyValueField(val key: LuaValue, val value: LuaValue) : LuaField

/**
 * A table keeps its fields in order; positional fields take the indexes 1, 2, ... in the order
 * they stand. Identity, not content, makes two tables equal.
 */
class LuaTable(val fields: MutableList<LuaField>) : LuaValue {

    operator fun get(key: LuaValue): LuaValue? {
        val normalized = normalizeKey(key)
        if (normalized is LuaInteger && normalized.value >= 1) {
            var position = 0L
            for (field in fields) {
                if (field is LuaArrayField && ++position == normalized.value) return field.value
            }
        }
        return (fields.lastOrNull { it is LuaKeyValueField && rawEquals(it.key, normalized) } as? LuaKeyValueField)?.value
    }

    operator fun set(key: LuaValue, value: LuaValue) {
        val normalized = normalizeKey(key)
        var arrayCount = 0L
        if (normalized is LuaInteger && normalized.value >= 1) {
            for ((index, field) in fields.withIndex()) {
                if (field is LuaArrayField && ++arrayCount == normalized.value) {
                    fields[index] = LuaArrayField(value)
                    return
                }
            }
        }
        val existing = fields.indexOfLast { it is LuaKeyValueField && rawEquals(it.key, normalized) }
        when {
            existing >= 0 && value == LuaNil -> fields.removeAt(existing)
            existing >= 0 -> fields[existing] = LuaKeyValueField(normalized, value)
            value == LuaNil -> Unit
            normalized is LuaInteger && normalized.value == arrayCount + 1 -> fields.add(LuaArrayField(value))
            else -> fields.add(LuaKeyValueField(normalized, value))
        }
    }

    fun getString(key: String): LuaValue? = get(LuaString(key))

    fun setString(key: String, value: LuaValue) = set(LuaString(key), value)

    /** The border: the largest n with t[1] .. t[n] all non-nil. */
    fun arrayLength(): Int {
        var length = 0
        while ((get(LuaInteger(length + 1L)) ?: LuaNil) != LuaNil) length++
        return length
    }

    fun arrayValues(): List<LuaValue> = (1..arrayLength()).map { get(LuaInteger(it.toLong())) ?: LuaNil }

    /** The string-keyed fields with non-nil values, later fields winning. */
    fun toStringKeyMap(): Map<String, LuaValue> = buildMap {
        fields.forEach { field ->
            if (field is LuaKeyValueField && field.key is LuaString) {
                if (field.value == LuaNil) remove(field.key.value) else put(field.key.value, field.value)
            }
        }
    }

    override fun toString(): String = "LuaTable(${fields.size} fields)"

    companion object {
        fun of(fields: List<LuaField>): LuaTable = LuaTable(fields.toMutableList())

        private fun normalizeKey(key: LuaValue): LuaValue =
            if (key is LuaNumber && key.value.isFinite() && key.value == key.value.toLong().toDouble()) LuaInteger(key.value.toLong()) else key
    }
}

/** A native function: takes the call's arguments, returns its result. */
fun interface LuaFunction {
    fun call(args: List<LuaValue>): LuaValue
}

/** Anything a script can call. */
sealed interface LuaCallableValue : LuaValue {
    fun call(args: List<LuaValue>, location: LuaLocation, source: String): LuaValue
}

class NativeFunctionValue(val name: String, val function: LuaFunction) : LuaCallableValue {
    override fun call(args: List<LuaValue>, location: LuaLocation, source: String): LuaValue = function.call(args)

    override fun toString(): String = "function: $name"
}

/** A function written in Lua; its body runs in a child of the scope it was made in. */
internal class ScriptFunctionValue(
    val params: List<String>,
    val body: List<LuaStmt>,
    val closure: LuaEnvironment,
    val hasVarargs: Boolean,
    val interpreter: LuaInterpreter,
) : LuaCallableValue {
    override fun call(args: List<LuaValue>, location: LuaLocation, source: String): LuaValue =
        interpreter.withCallDepth(location, source) {
            val env = LuaEnvironment(closure, if (hasVarargs) args.drop(params.size) else null)
            params.forEachIndexed { index, name -> env.defineLocal(name, args.getOrNull(index) ?: LuaNil) }
            interpreter.executeChunk(LuaChunk(body), env, source)
        }

    override fun toString(): String = "function: script"
}

/** A chunk compiled by load(); calling it runs the chunk in the environment it was loaded for. */
internal class LoadedChunkValue(
    val name: String,
    val chunk: LuaChunk,
    val env: LuaEnvironment,
    val interpreter: LuaInterpreter,
    val chunkName: String,
) : LuaCallableValue {
    override fun call(args: List<LuaValue>, location: LuaLocation, source: String): LuaValue =
        interpreter.withCallDepth(location, source) {
            interpreter.executeChunk(chunk, LuaEnvironment(env, args), chunkName)
        }

    override fun toString(): String = "function: $name"
}

/** Wraps a native function as a value a script can call or store. */
fun luaFunctionValue(name: String, function: LuaFunction): LuaValue = NativeFunctionValue(name, function)

/** Calls [value] from native code; a value that is not callable gives nil. */
fun callLuaValue(value: LuaValue, args: List<LuaValue>): LuaValue =
    (value as? LuaCallableValue)?.call(args, LuaLocation(1, 1, 0), "") ?: LuaNil

/** The length operator: characters of a string, the border of a table. */
internal fun luaLen(value: LuaValue, location: LuaLocation, source: String): LuaInteger = when (value) {
    is LuaString -> LuaInteger(value.value.length.toLong())
    is LuaTable -> LuaInteger(value.arrayLength().toLong())
    else -> throw LuaRuntimeException("尝试获取 ${com.yy.myuko.feature.luaparser.internal.luaTypeName(value)} 的长度", location, source)
}

/** A scope: its own names, its parent, and the varargs of the function it belongs to. */
class LuaEnvironment(
    private val parent: LuaEnvironment?,
    val varargs: List<LuaValue>? = parent?.varargs,
) {
    private val values = HashMap<String, LuaValue>()

    fun defineLocal(name: String, value: LuaValue) {
        values[name] = value
    }

    fun resolve(name: String): LuaValue? = values[name] ?: parent?.resolve(name)

    /** Writes the nearest scope that holds [name]; a name no scope holds becomes a global. */
    fun assign(name: String, value: LuaValue) {
        var env: LuaEnvironment = this
        while (true) {
            if (name in env.values) {
                env.values[name] = value
                return
            }
            env = env.parent ?: break
        }
        env.values[name] = value
    }

    fun child(): LuaEnvironment = LuaEnvironment(this)
}

/** Limits of one runtime: steps over its whole life, call depth, and whether the stdlib is there. */
data class LuaRuntimeConfig(
    val maxSteps: Int = 5_000_000,
    val maxRecursionDepth: Int = 200,
    val enableStdlib: Boolean = true,
)

/** An error raised while a script runs, with the place in the source. */
class LuaRuntimeException(message: String, val location: LuaLocation, source: String) :
    RuntimeException(com.yy.myuko.feature.luaparser.internal.buildMessage(message, location, source))

/** A syntax error, with the place in the source. */
class LuaParseException(rawMessage: String, val location: LuaLocation, source: String) :
    RuntimeException(com.yy.myuko.feature.luaparser.internal.buildMessage(rawMessage, location, source)) {
    override val message: String get() = super.message!!
}

internal class LuaReturnSignalException(val value: LuaValue) : RuntimeException(null, null, false, false)

internal class LuaBreakSignalException(val location: LuaLocation) : RuntimeException(null, null, false, false)

internal class LuaGotoSignalException(val label: String, val location: LuaLocation) : RuntimeException(null, null, false, false)
