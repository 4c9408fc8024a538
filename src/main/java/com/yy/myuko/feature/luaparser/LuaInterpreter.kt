/*
 * Walks a parsed Lua syntax tree directly, evaluating statements and expressions against
 * LuaEnvironment scopes and producing LuaValue results. executeChunk is the entry point: it runs a
 * statement list through executeBlock, which dispatches to per-statement evaluators that recurse
 * into evalExpr. Non-local control flow travels as exceptions: return, break and goto signals are
 * thrown where they occur and caught by the enclosing chunk, loop or block. Statement execution,
 * evalExpr calls and loop iterations each bump one step counter checked against config.maxSteps.
 * The global table object is recognised by identity, so its reads and writes go through globalEnv.
 */
package com.yy.myuko.feature.luaparser

import com.yy.myuko.feature.luaparser.internal.LuaArrayFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaAssignStmt
import com.yy.myuko.feature.luaparser.internal.LuaBinaryExpr
import com.yy.myuko.feature.luaparser.internal.LuaBinaryOp
import com.yy.myuko.feature.luaparser.internal.LuaBreakStmt
import com.yy.myuko.feature.luaparser.internal.LuaCallExpr
import com.yy.myuko.feature.luaparser.internal.LuaChunk
import com.yy.myuko.feature.luaparser.internal.LuaDoStmt
import com.yy.myuko.feature.luaparser.internal.LuaExpr
import com.yy.myuko.feature.luaparser.internal.LuaExprStmt
import com.yy.myuko.feature.luaparser.internal.LuaFieldAccessExpr
import com.yy.myuko.feature.luaparser.internal.LuaFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaFieldLValue
import com.yy.myuko.feature.luaparser.internal.LuaFunctionDefStmt
import com.yy.myuko.feature.luaparser.internal.LuaFunctionExpr
import com.yy.myuko.feature.luaparser.internal.LuaGenericForStmt
import com.yy.myuko.feature.luaparser.internal.LuaGotoStmt
import com.yy.myuko.feature.luaparser.internal.LuaIfStmt
import com.yy.myuko.feature.luaparser.internal.LuaIndexExpr
import com.yy.myuko.feature.luaparser.internal.LuaIndexLValue
import com.yy.myuko.feature.luaparser.internal.LuaKeyValueFieldExpr
import com.yy.myuko.feature.luaparser.internal.LuaLValue
import com.yy.myuko.feature.luaparser.internal.LuaLabelStmt
import com.yy.myuko.feature.luaparser.internal.LuaLiteralExpr
import com.yy.myuko.feature.luaparser.internal.LuaLocalAssignStmt
import com.yy.myuko.feature.luaparser.internal.LuaMethodCallExpr
import com.yy.myuko.feature.luaparser.internal.LuaNameExpr
import com.yy.myuko.feature.luaparser.internal.LuaNumericForStmt
import com.yy.myuko.feature.luaparser.internal.LuaParenExpr
import com.yy.myuko.feature.luaparser.internal.LuaRepeatUntilStmt
import com.yy.myuko.feature.luaparser.internal.LuaReturnStmt
import com.yy.myuko.feature.luaparser.internal.LuaStmt
import com.yy.myuko.feature.luaparser.internal.LuaTableExpr
import com.yy.myuko.feature.luaparser.internal.LuaUnaryExpr
import com.yy.myuko.feature.luaparser.internal.LuaUnaryOp
import com.yy.myuko.feature.luaparser.internal.LuaVarLValue
import com.yy.myuko.feature.luaparser.internal.LuaVarargExpr
import com.yy.myuko.feature.luaparser.internal.LuaWhileStmt
import com.yy.myuko.feature.luaparser.internal.luaTypeName
import com.yy.myuko.feature.luaparser.internal.rawEquals
import kotlin.math.pow

/**
 * Holds the limits in config, native functions keyed by plain or dotted name, and the global
 * scope. Field and index accesses whose receiver is this exact globalTable object (compared with
 * ===) are redirected to globalEnv for string keys.
 */
internal class LuaInterpreter(
    private val config: LuaRuntimeConfig,
    private val functions: Map<String, LuaFunction>,
    private val globalEnv: LuaEnvironment,
    private val globalTable: LuaTable,
) {
    /**
     * Current nesting of calls made through withCallDepth. It is raised and lowered only there, so
     * it returns to its earlier value even when the block throws.
     */
    private var callDepth = 0
    /**
     * Total evaluation steps counted by step. Nothing in this class resets it, so the maxSteps
     * budget is shared by every chunk and call run on the same interpreter instance.
     */
    private var steps = 0

    /**
     * Falling off the end yields an empty multi-value, and a return signal supplies its value. A
     * break or an unmatched goto that escapes every block becomes a runtime error at the signal's
     * location.
     */
    fun executeChunk(chunk: LuaChunk, env: LuaEnvironment, source: String): LuaValue {
        return try {
            executeBlock(chunk.statements, env, source)
            LuaMultiValue(emptyList())
        } catch (sig: LuaReturnSignalException) {
            sig.value
        } catch (sig: LuaBreakSignalException) {
            throw LuaRuntimeException("break 只能在循环中使用", sig.location, source)
        } catch (sig: LuaGotoSignalException) {
            throw LuaRuntimeException("goto 找不到可见标签 '${sig.label}'", sig.location, source)
        }
    }

    /**
     * Uses an explicit index so goto can move it. A goto first looks for its label in this same
     * list; if it is absent the signal is thrown, and each enclosing executeBlock that catches it
     * searches its own list. A jump can therefore leave nested blocks and loops, but never enter
     * one.
     */
    private fun executeBlock(statements: List<LuaStmt>, env: LuaEnvironment, source: String) {
        var index = 0
        while (index < statements.size) {
            val statement = statements[index]
            // Each statement costs a step before it runs, goto included, so a goto loop still
            // reaches the maxSteps limit.
            step(statement.location, source)
            try {
                if (statement is LuaGotoStmt) {
                    val target = findLabelIndex(statements, statement.label)
                    // Jumping lands on the label statement itself, which executes as a no-op and
                    // then advances. Labels are searched from the start of the list, so the first
                    // matching label wins for both backward and forward jumps.
                    if (target >= 0) {
                        index = target
                        continue
                    }
                    // This throw is caught at once by the catch below, which repeats the lookup,
                    // finds nothing and rethrows the signal outward.
                    throw LuaGotoSignalException(statement.label, statement.location)
                }
                executeStatement(statement, env, source)
                index += 1
            } catch (sig: LuaGotoSignalException) {
                // Catches goto signals raised inside nested statements such as do, if and loop
                // bodies. If this block owns the label, execution resumes there and the nested
                // block is abandoned.
                val target = findLabelIndex(statements, sig.label)
                if (target >= 0) {
                    index = target
                    continue
                }
                throw sig
            }
        }
    }

    /**
     * Nested blocks from do get a child environment, so their locals vanish afterwards. Return and
     * break leave by throwing signals that unwind to executeChunk or to the nearest loop.
     */
    private fun executeStatement(stmt: LuaStmt, env: LuaEnvironment, source: String) {
        when (stmt) {
            is LuaLabelStmt -> Unit
            // goto 由 executeBlock 处理
            is LuaGotoStmt -> Unit
            is LuaDoStmt -> executeBlock(stmt.body, env.child(), source)
            is LuaBreakStmt -> throw LuaBreakSignalException(stmt.location)
            is LuaGenericForStmt -> evalGenericFor(stmt, env, source)
            is LuaNumericForStmt -> evalNumericFor(stmt, env, source)
            is LuaRepeatUntilStmt -> evalRepeatUntil(stmt, env, source)
            is LuaWhileStmt -> evalWhile(stmt, env, source)
            is LuaIfStmt -> evalIf(stmt, env, source)
            is LuaFunctionDefStmt -> evalFunctionDef(stmt, env, source)
            is LuaAssignStmt -> evalAssign(stmt, env, source)
            is LuaLocalAssignStmt -> evalLocalAssign(stmt, env, source)
            is LuaReturnStmt -> throw LuaReturnSignalException(evalReturn(stmt, env, source))
            is LuaExprStmt -> {
                // The expression is evaluated first, and only afterwards is the statement required
                // to be a function or method call. Its results are discarded.
                val value = evalExpr(stmt.expr, env, source)
                if (stmt.expr !is LuaCallExpr && stmt.expr !is LuaMethodCallExpr) {
                    throw LuaRuntimeException("仅支持函数/方法调用语句", stmt.expr.location, source)
                }
                firstValue(value)
            }
        }
    }

    /**
     * No expressions, or an empty expansion, gives an empty multi-value; exactly one value is
     * returned bare; more are wrapped. So `return 1, f()` with f returning 2, 3 yields a
     * multi-value of 1, 2, 3.
     */
    private fun evalReturn(stmt: LuaReturnStmt, env: LuaEnvironment, source: String): LuaValue {
        if (stmt.exprs.isEmpty()) {
            return LuaMultiValue(emptyList())
        }
        val values = evalExprListExpandOnlyLast(stmt.exprs, env, source)
        return when (values.size) {
            0 -> LuaMultiValue(emptyList())
            1 -> values.first()
            else -> LuaMultiValue(values)
        }
    }

    /**
     * All right-hand values are computed before any name is defined, so `local x = x` reads the
     * outer x. Names beyond the value count get nil and surplus values are dropped: `local a, b =
     * 1` sets b to nil.
     */
    private fun evalLocalAssign(stmt: LuaLocalAssignStmt, env: LuaEnvironment, source: String) {
        val values = evalExprListForAssignment(stmt.values, env, source)
        for (index in stmt.names.indices) {
            val value = values.getOrNull(index) ?: LuaNil
            env.defineLocal(stmt.names[index], value)
        }
    }

    /**
     * Every value is evaluated before the first target is written, which makes `a, b = b, a` a
     * swap. Targets are then assigned left to right, and each target's receiver and index
     * expressions are evaluated only when its turn comes.
     */
    private fun evalAssign(stmt: LuaAssignStmt, env: LuaEnvironment, source: String) {
        val values = evalExprListForAssignment(stmt.values, env, source)
        for (index in stmt.targets.indices) {
            val value = values.getOrNull(index) ?: LuaNil
            assignLValue(stmt.targets[index], value, env, source)
        }
    }

    /**
     * Plain names go through env.assign. Fields and indexes evaluate the receiver first, then the
     * key.
     */
    private fun assignLValue(target: LuaLValue, value: LuaValue, env: LuaEnvironment, source: String) {
        when (target) {
            is LuaVarLValue -> env.assign(target.name, value)
            is LuaFieldLValue -> {
                val targetValue = firstValue(evalExpr(target.receiver, env, source))
                // A field write on the global table object is stored in globalEnv under the field
                // name rather than in the table.
                if (targetValue === globalTable) {
                    globalEnv.assign(target.field, value)
                    return
                }
                val table = targetValue as? LuaTable
                    ?: throw LuaRuntimeException(
                        "无法写入字段 '${target.field}'：接收者不是 Lua 表",
                        target.location,
                        source,
                    )
                table.setString(target.field, value)
            }

            is LuaIndexLValue -> {
                val targetValue = firstValue(evalExpr(target.receiver, env, source))
                // For the global table, string keys go to globalEnv while other keys are stored in
                // the table itself. A nil key is rejected before either.
                if (targetValue === globalTable) {
                    val key = firstValue(evalExpr(target.index, env, source))
                    if (key == LuaNil) {
                        throw LuaRuntimeException("索引键不能为 nil", target.location, source)
                    }
                    if (key is LuaString) {
                        globalEnv.assign(key.value, value)
                        return
                    }
                    globalTable.set(key, value)
                    return
                }
                val table = targetValue as? LuaTable
                    ?: throw LuaRuntimeException(
                        "无法写入索引：接收者不是 Lua 表",
                        target.location,
                        source,
                    )
                // The key is evaluated only after the receiver has been checked to be a table, so
                // a non-table receiver fails without evaluating the index expression.
                val key = firstValue(evalExpr(target.index, env, source))
                if (key == LuaNil) {
                    throw LuaRuntimeException("索引键不能为 nil", target.location, source)
                }
                table.set(key, value)
            }
        }
    }

    /**
     * The function value captures env as its closure.
     */
    private fun evalFunctionDef(stmt: LuaFunctionDefStmt, env: LuaEnvironment, source: String) {
        val fn = ScriptFunctionValue(
            params = stmt.params,
            body = stmt.body,
            closure = env,
            hasVarargs = stmt.hasVarargs,
            interpreter = this,
        )
        // For local function, the name is defined in the same env object the closure captured.
        // Other definitions use the ordinary assignment path, so `function t.f() end` writes field
        // f of t.
        if (stmt.isLocal) {
            val localTarget = stmt.target as? LuaVarLValue
                ?: throw LuaRuntimeException("local function 仅支持定义到局部变量名", stmt.location, source)
            env.defineLocal(localTarget.name, fn)
            return
        }
        assignLValue(stmt.target, fn, env, source)
    }

    /**
     * Tests branch conditions in order and runs only the first truthy branch, in a fresh child
     * scope. The else body runs only when no branch matched.
     */
    private fun evalIf(stmt: LuaIfStmt, env: LuaEnvironment, source: String) {
        for (branch in stmt.branches) {
            val condition = firstValue(evalExpr(branch.condition, env, source))
            if (isTruthy(condition)) {
                executeBlock(branch.body, env.child(), source)
                return
            }
        }
        if (stmt.elseBody.isNotEmpty()) {
            executeBlock(stmt.elseBody, env.child(), source)
        }
    }

    /**
     * The condition is checked in the enclosing scope before every iteration, and each iteration
     * costs a step. The body gets a new child scope each time, so its locals do not carry over. A
     * break ends the loop even from nested if or do blocks; goto and return signals pass through
     * uncaught.
     */
    private fun evalWhile(stmt: LuaWhileStmt, env: LuaEnvironment, source: String) {
        while (true) {
            step(stmt.location, source)
            val condition = firstValue(evalExpr(stmt.condition, env, source))
            if (!isTruthy(condition)) {
                return
            }
            try {
                executeBlock(stmt.body, env.child(), source)
            } catch (_: LuaBreakSignalException) {
                return
            }
        }
    }

    /**
     * Runs the body at least once. The until condition is evaluated in the body's own scope, so
     * locals declared in the body are visible to it, as in `repeat local done = f() until done`. A
     * break skips the condition check.
     */
    private fun evalRepeatUntil(stmt: LuaRepeatUntilStmt, env: LuaEnvironment, source: String) {
        while (true) {
            step(stmt.location, source)
            val bodyEnv = env.child()
            try {
                executeBlock(stmt.body, bodyEnv, source)
            } catch (_: LuaBreakSignalException) {
                return
            }
            val cond = firstValue(evalExpr(stmt.condition, bodyEnv, source))
            if (isTruthy(cond)) {
                return
            }
        }
    }

    /**
     * Start, limit and step are evaluated once, in that order, in the enclosing scope. Numeric
     * strings are accepted through toNumberValue.
     */
    private fun evalNumericFor(stmt: LuaNumericForStmt, env: LuaEnvironment, source: String) {
        val loopEnv = env.child()
        val startValue = firstValue(evalExpr(stmt.start, env, source))
        val limitValue = firstValue(evalExpr(stmt.limit, env, source))
        // The default step is an integer, so integer bounds without an explicit step stay on the
        // integer path.
        val stepValue = firstValue(stmt.step?.let { evalExpr(it, env, source) } ?: LuaInteger(1))

        val startNum = toNumberValue(startValue, stmt.location, source)
        val limitNum = toNumberValue(limitValue, stmt.location, source)
        val stepNum = toNumberValue(stepValue, stmt.location, source)

        // The loop variable is predeclared as nil in loopEnv. Each iteration then binds a fresh
        // copy in its own child scope, so body assignments to it do not change the counter, and
        // closures capture that iteration's value.
        loopEnv.defineLocal(stmt.varName, LuaNil)

        // When all three values are integers, the loop counts with Long and binds LuaInteger: `for
        // i = 1, 3` runs 1, 2, 3 and `for i = 3, 1, -1` runs 3, 2, 1. This loop leaves only by
        // return, so the float path below is reached only for mixed or float bounds.
        if (startNum is LuaInteger && limitNum is LuaInteger && stepNum is LuaInteger) {
            val stepLong = stepNum.value
            if (stepLong == 0L) {
                throw LuaRuntimeException("for 循环步长不能为 0", stmt.location, source)
            }
            var index = startNum.value
            val limit = limitNum.value
            while (true) {
                step(stmt.location, source)
                // The direction of the limit test follows the sign of the step, so a start already
                // past the limit runs zero iterations.
                val shouldContinue = if (stepLong > 0) index <= limit else index >= limit
                if (!shouldContinue) {
                    return
                }
                val iterEnv = loopEnv.child()
                iterEnv.defineLocal(stmt.varName, LuaInteger(index))
                try {
                    executeBlock(stmt.body, iterEnv, source)
                } catch (_: LuaBreakSignalException) {
                    return
                }
                index += stepLong
            }
        }

        // 混合整数/浮点或浮点循环：内部按浮点计算，但循环变量保持浮点。
        run {
            // Any float among the three values sends all of them through Double: `for i = 1, 2,
            // 0.5` binds 1.0, 1.5, 2.0. The counter grows by repeated addition of the step.
            val stepDouble = toNumberAsDouble(stepNum, stmt.location, source)
            if (stepDouble == 0.0) {
                throw LuaRuntimeException("for 循环步长不能为 0", stmt.location, source)
            }
            var index = toNumberAsDouble(startNum, stmt.location, source)
            val limit = toNumberAsDouble(limitNum, stmt.location, source)
            while (true) {
                step(stmt.location, source)
                val shouldContinue = if (stepDouble > 0) index <= limit else index >= limit
                if (!shouldContinue) {
                    return
                }
                val iterEnv = loopEnv.child()
                iterEnv.defineLocal(stmt.varName, LuaNumber(index))
                try {
                    executeBlock(stmt.body, iterEnv, source)
                } catch (_: LuaBreakSignalException) {
                    return
                }
                index += stepDouble
            }
        }
    }

    /**
     * The expression list is expanded, so one call returning three values supplies the iterator,
     * the state and the initial control value; any that are missing become nil. Only the iterator
     * must be callable.
     */
    private fun evalGenericFor(stmt: LuaGenericForStmt, env: LuaEnvironment, source: String) {
        val loopEnv = env.child()
        for (name in stmt.names) {
            loopEnv.defineLocal(name, LuaNil)
        }

        val providedValues = evalExprListExpandOnlyLast(stmt.exprs, env, source)
        val iterator = firstValue(providedValues.getOrElse(0) { LuaNil })
        val state = firstValue(providedValues.getOrElse(1) { LuaNil })
        var control = firstValue(providedValues.getOrElse(2) { LuaNil })

        val iter = iterator as? LuaCallableValue
            ?: throw LuaRuntimeException("for-in 迭代器必须是函数", stmt.location, source)

        // Each round calls the iterator with (state, control) and takes the first result as the
        // new control; a nil first result ends the loop. With names k, v and results (1, "a"), k
        // becomes 1 and v becomes "a"; extra names get nil.
        while (true) {
            step(stmt.location, source)
            val results = expandMulti(iter.call(listOf(state, control), stmt.location, source))
            control = results.firstOrNull() ?: LuaNil
            if (control == LuaNil) {
                return
            }

            val iterEnv = loopEnv.child()
            for (index in stmt.names.indices) {
                iterEnv.defineLocal(stmt.names[index], results.getOrElse(index) { LuaNil })
            }
            try {
                executeBlock(stmt.body, iterEnv, source)
            } catch (_: LuaBreakSignalException) {
                return
            }
        }
    }

    /**
     * Each evalExpr call costs one step, so the step count grows with expression size as well as
     * statement count.
     */
    private fun evalExpr(expr: LuaExpr, env: LuaEnvironment, source: String): LuaValue {
        step(expr.location, source)
        return when (expr) {
            is LuaLiteralExpr -> expr.value
            is LuaParenExpr -> firstValue(evalExpr(expr.expr, env, source))
            is LuaNameExpr -> {
                // Names resolve through the scope chain first, then the native function map by
                // exact name, wrapped in a new NativeFunctionValue each time. A name found in
                // neither is an error rather than nil.
                env.resolve(expr.name) ?: functions[expr.name]?.let { NativeFunctionValue(expr.name, it) }
                ?: throw LuaRuntimeException("未定义的变量：${expr.name}", expr.location, source)
            }
            is LuaVarargExpr -> {
                // Only scopes that carry varargs allow '...'. The whole list is returned as a
                // multi-value, which callers truncate or expand.
                val varargs = env.varargs
                    ?: throw LuaRuntimeException("在非变长函数中使用 '...'", expr.location, source)
                LuaMultiValue(varargs)
            }
            is LuaFieldAccessExpr -> {
                val receiver = firstValue(evalExpr(expr.receiver, env, source))
                when {
                    // A field of the global table reads the global binding. A string receiver
                    // reads from the table bound to the global string, so `s.len` finds
                    // string.len. Missing fields give nil.
                    receiver === globalTable -> globalEnv.resolve(expr.field) ?: LuaNil
                    receiver is LuaString -> stringLibrary()?.getString(expr.field) ?: LuaNil
                    receiver is LuaTable -> receiver.getString(expr.field) ?: LuaNil
                    else -> throw LuaRuntimeException(
                        "无法访问字段 '${expr.field}'：接收者不是 Lua 表",
                        expr.location,
                        source,
                    )
                }
            }
            is LuaIndexExpr -> {
                val receiver = firstValue(evalExpr(expr.receiver, env, source))
                when {
                    receiver === globalTable -> {
                        val key = firstValue(evalExpr(expr.index, env, source))
                        if (key == LuaNil) {
                            throw LuaRuntimeException("索引键不能为 nil", expr.location, source)
                        }
                        if (key is LuaString) {
                            globalEnv.resolve(key.value) ?: LuaNil
                        } else {
                            globalTable.get(key) ?: LuaNil
                        }
                    }
                    // Indexing a string only looks up string-library entries by string key; any
                    // other key, nil included, yields nil without error.
                    receiver is LuaString -> {
                        val key = firstValue(evalExpr(expr.index, env, source))
                        if (key is LuaString) {
                            stringLibrary()?.getString(key.value) ?: LuaNil
                        } else {
                            LuaNil
                        }
                    }
                    // Table reads reject a nil key, and a key that is absent reads as nil.
                    receiver is LuaTable -> {
                        val key = firstValue(evalExpr(expr.index, env, source))
                        if (key == LuaNil) {
                            throw LuaRuntimeException("索引键不能为 nil", expr.location, source)
                        }
                        receiver.get(key) ?: LuaNil
                    }
                    else -> throw LuaRuntimeException(
                        "无法访问索引：接收者不是 Lua 表",
                        expr.location,
                        source,
                    )
                }
            }
            is LuaCallExpr -> evalCall(expr, env, source)
            is LuaMethodCallExpr -> evalMethodCall(expr, env, source)
            is LuaFunctionExpr -> ScriptFunctionValue(
                params = expr.params,
                body = expr.body,
                closure = env,
                hasVarargs = expr.hasVarargs,
                interpreter = this,
            )
            is LuaUnaryExpr -> evalUnary(expr, env, source)
            is LuaBinaryExpr -> evalBinary(expr, env, source)
            is LuaTableExpr -> {
                // Fields are evaluated in source order and each is cut to its first value, so
                // `{f()}` keeps only the first result of f.
                val fields = expr.fields.map { evalField(it, env, source) }
                LuaTable(fields.toMutableList())
            }
        }
    }

    /**
     * Keyed fields evaluate the key before the value, and both are cut to one value.
     */
    private fun evalField(expr: LuaFieldExpr, env: LuaEnvironment, source: String): LuaField {
        return when (expr) {
            is LuaArrayFieldExpr -> LuaArrayField(firstValue(evalExpr(expr.value, env, source)))
            is LuaKeyValueFieldExpr -> LuaKeyValueField(
                key = firstValue(evalExpr(expr.key, env, source)),
                value = firstValue(evalExpr(expr.value, env, source)),
            )
        }
    }

    /**
     * The operand is cut to one value. Not follows isTruthy, so `not 0` is false. Neg goes through
     * toNumberValue, so `-"2"` gives integer -2. BitNot needs an integral value, so `~5` and
     * `~5.0` both give -6 while `~5.5` is an error.
     */
    private fun evalUnary(expr: LuaUnaryExpr, env: LuaEnvironment, source: String): LuaValue {
        val value = firstValue(evalExpr(expr.expr, env, source))
        return when (expr.op) {
            LuaUnaryOp.Not -> LuaBoolean(!isTruthy(value))
            LuaUnaryOp.Neg -> negateNumber(value, expr.location, source)
            LuaUnaryOp.Len -> luaLen(value, expr.location, source)
            LuaUnaryOp.BitNot -> LuaInteger(toInteger(value, expr.location, source).inv())
        }
    }

    /**
     * And and Or return one of their operand values, not a boolean, and evaluate the right side
     * only when needed: `nil or 5` is 5, and `false and f()` is false without calling f.
     */
    private fun evalBinary(expr: LuaBinaryExpr, env: LuaEnvironment, source: String): LuaValue {
        // 短路逻辑
        if (expr.op == LuaBinaryOp.And) {
            val left = firstValue(evalExpr(expr.left, env, source))
            if (!isTruthy(left)) {
                return left
            }
            return firstValue(evalExpr(expr.right, env, source))
        }
        if (expr.op == LuaBinaryOp.Or) {
            val left = firstValue(evalExpr(expr.left, env, source))
            if (isTruthy(left)) {
                return left
            }
            return firstValue(evalExpr(expr.right, env, source))
        }

        // All other operators evaluate both operands, left before right, and cut each to its first
        // value.
        val leftRaw = firstValue(evalExpr(expr.left, env, source))
        val rightRaw = firstValue(evalExpr(expr.right, env, source))
        val loc = expr.location

        return when (expr.op) {
            LuaBinaryOp.Add -> arithAdd(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Sub -> arithSub(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Mul -> arithMul(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Div -> arithDiv(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.FloorDiv -> arithFloorDiv(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Mod -> arithMod(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Pow -> arithPow(leftRaw, rightRaw, loc, source)
            LuaBinaryOp.Concat -> concat(leftRaw, rightRaw, loc, source)
            // Equality uses rawEquals and does not convert between strings and numbers. Ordering
            // goes through compare, which accepts only number/number or string/string pairs.
            LuaBinaryOp.Eq -> LuaBoolean(rawEquals(leftRaw, rightRaw))
            LuaBinaryOp.Ne -> LuaBoolean(!rawEquals(leftRaw, rightRaw))
            LuaBinaryOp.Lt -> LuaBoolean(compare(leftRaw, rightRaw, loc, source) < 0)
            LuaBinaryOp.Le -> LuaBoolean(compare(leftRaw, rightRaw, loc, source) <= 0)
            LuaBinaryOp.Gt -> LuaBoolean(compare(leftRaw, rightRaw, loc, source) > 0)
            LuaBinaryOp.Ge -> LuaBoolean(compare(leftRaw, rightRaw, loc, source) >= 0)
            LuaBinaryOp.BitAnd -> LuaInteger(
                toInteger(leftRaw, loc, source) and toInteger(rightRaw, loc, source)
            )
            LuaBinaryOp.BitOr -> LuaInteger(
                toInteger(leftRaw, loc, source) or toInteger(rightRaw, loc, source)
            )
            LuaBinaryOp.BitXor -> LuaInteger(
                toInteger(leftRaw, loc, source) xor toInteger(rightRaw, loc, source)
            )
            LuaBinaryOp.ShiftLeft -> LuaInteger(shiftLeft(toInteger(leftRaw, loc, source), toInteger(rightRaw, loc, source)))
            LuaBinaryOp.ShiftRight -> LuaInteger(shiftRight(toInteger(leftRaw, loc, source), toInteger(rightRaw, loc, source)))
            // And and Or returned above, so this branch cannot run; it only keeps the when
            // exhaustive.
            LuaBinaryOp.And, LuaBinaryOp.Or -> error("不可达")
        }
    }

    /**
     * Arguments are evaluated before the callee is resolved, so their side effects happen even
     * when the callee turns out not to be callable.
     */
    private fun evalCall(expr: LuaCallExpr, env: LuaEnvironment, source: String): LuaValue {
        val args = evalArgs(expr.args, env, source)
        val callableCandidate = resolveCallable(expr.callee, env, source)
        val callable = callableCandidate ?: throw LuaRuntimeException("不可调用的表达式: ${expr.callee}", expr.location, source)
        return callable.call(args, expr.location, source)
    }

    /**
     * For `obj:m(a)`, the receiver is evaluated once and passed as the first argument, before the
     * evaluated arguments. Strings take their methods from the global string table, so `s:upper()`
     * calls string.upper(s). Other receivers must be tables holding a callable under the method
     * name.
     */
    private fun evalMethodCall(expr: LuaMethodCallExpr, env: LuaEnvironment, source: String): LuaValue {
        val receiver = firstValue(evalExpr(expr.receiver, env, source))
        val args = evalArgs(expr.args, env, source)

        if (receiver is LuaString) {
            val stringTable = globalEnv.resolve("string") as? LuaTable
                ?: throw LuaRuntimeException("string 库未注册", expr.location, source)
            val method = stringTable.getString(expr.method) as? LuaCallableValue
                ?: throw LuaRuntimeException("string 库中未找到方法 '${expr.method}'", expr.location, source)
            return method.call(listOf(receiver) + args, expr.location, source)
        }

        val table = receiver as? LuaTable
            ?: throw LuaRuntimeException("无法进行方法调用：接收者不是 Lua 表", expr.location, source)
        val method = table.getString(expr.method) as? LuaCallableValue
            ?: throw LuaRuntimeException("字段 '${expr.method}' 不可调用", expr.location, source)
        return method.call(listOf(receiver) + args, expr.location, source)
    }

    private fun evalArgs(exprs: List<LuaExpr>, env: LuaEnvironment, source: String): List<LuaValue> {
        if (exprs.isEmpty()) {
            return emptyList()
        }
        return evalExprListExpandOnlyLast(exprs, env, source)
    }

    /**
     * Evaluates expressions left to right, and only the last one keeps all its values unless it is
     * parenthesised. With f and g each returning 1, 2, the list `f(), g()` gives 1, 1, 2, and
     * `f(), (g())` gives 1, 1.
     */
    private fun evalExprListExpandOnlyLast(exprs: List<LuaExpr>, env: LuaEnvironment, source: String): List<LuaValue> {
        val result = ArrayList<LuaValue>()
        for (index in exprs.indices) {
            val expr = exprs[index]
            val value = evalExpr(expr, env, source)
            val isLast = index == exprs.lastIndex
            if (isLast && expr !is LuaParenExpr) {
                result.addAll(expandMulti(value))
            } else {
                result.add(firstValue(value))
            }
        }
        return result
    }

    /**
     * Uses the same expansion as calls, then reduces each element to a single value, so
     * assignments never store a multi-value.
     */
    private fun evalExprListForAssignment(exprs: List<LuaExpr>, env: LuaEnvironment, source: String): List<LuaValue> {
        if (exprs.isEmpty()) {
            return emptyList()
        }
        return evalExprListExpandOnlyLast(exprs, env, source).map { firstValue(it) }
    }

    /**
     * Turns a possibly-multi result into a plain list; a single value becomes a one-element list.
     */
    private fun expandMulti(value: LuaValue): List<LuaValue> {
        return when (value) {
            is LuaMultiValue -> value.values
            else -> listOf(value)
        }
    }

    /**
     * Scans only the top level of this list, so labels inside nested blocks are not found.
     */
    private fun findLabelIndex(statements: List<LuaStmt>, label: String): Int {
        var index = 0
        for (stmt in statements) {
            if (stmt is LuaLabelStmt && stmt.name == label) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * Collapses a multi-value to its first element, or to nil when it is empty. Other values pass
     * through unchanged.
     */
    private fun firstValue(value: LuaValue): LuaValue {
        return when (value) {
            is LuaMultiValue -> value.values.firstOrNull() ?: LuaNil
            else -> value
        }
    }

    /**
     * A pure dotted name is resolved without general evaluation. If the root name is unbound, the
     * whole path is looked up as one key in the native function map, so calling `a.b()` with a
     * unbound tries the key "a.b". Otherwise each field is read in turn, and a non-callable result
     * returns null so the caller reports it.
     */
    private fun resolveCallable(expr: LuaExpr, env: LuaEnvironment, source: String): LuaCallableValue? {
        val names = flattenNamePath(expr)
        if (names != null) {
            val dottedKey = names.joinToString(".")
            val root = env.resolve(names.firstOrNull().orEmpty())
            if (root == null) {
                return functions[dottedKey]?.let { NativeFunctionValue(dottedKey, it) }
            }
            var current: LuaValue = root
            for (index in 1 until names.size) {
                val field = names[index]
                // Walking the path uses the same global-table redirection as field reads. A
                // non-table in the middle of the path is an error.
                current = when {
                    current === globalTable -> globalEnv.resolve(field) ?: LuaNil
                    current is LuaTable -> current.getString(field) ?: LuaNil
                    else -> throw LuaRuntimeException(
                        "无法访问字段 '$field'：接收者不是 Lua 表",
                        expr.location,
                        source,
                    )
                }
            }
            return current as? LuaCallableValue
        }

        // Any other callee form, such as an index, a call or a parenthesised expression, is
        // evaluated normally.
        val value = firstValue(evalExpr(expr, env, source))
        return value as? LuaCallableValue
    }

    /**
     * Gives the names of a chain of plain names and field accesses, such as [a, b, c] for a.b.c.
     * It returns null as soon as any link is something else.
     */
    private fun flattenNamePath(expr: LuaExpr): List<String>? {
        return when (expr) {
            is LuaNameExpr -> listOf(expr.name)
            is LuaFieldAccessExpr -> {
                val receiverPath = flattenNamePath(expr.receiver) ?: return null
                receiverPath + expr.field
            }
            else -> null
        }
    }

    private fun arithAdd(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        return arithIntOrFloat(left, right, location, source, intOp = { a, b -> a + b }, floatOp = { a, b -> a + b })
    }

    private fun arithSub(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        return arithIntOrFloat(left, right, location, source, intOp = { a, b -> a - b }, floatOp = { a, b -> a - b })
    }

    private fun arithMul(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        return arithIntOrFloat(left, right, location, source, intOp = { a, b -> a * b }, floatOp = { a, b -> a * b })
    }

    /**
     * Shared by +, - and *. Both operands are converted with toNumberValue first, so numeric
     * strings count. Two integers use Long arithmetic, which wraps on overflow; any other pair
     * uses Double. So 1 + 2 is integer 3, 1 + 2.0 is float 3.0, and "3" * 4 is integer 12.
     */
    private inline fun arithIntOrFloat(
        left: LuaValue,
        right: LuaValue,
        location: com.yy.myuko.feature.luaparser.LuaLocation,
        source: String,
        intOp: (Long, Long) -> Long,
        floatOp: (Double, Double) -> Double,
    ): LuaValue {
        val leftNum = toNumberValue(left, location, source)
        val rightNum = toNumberValue(right, location, source)
        if (leftNum is LuaInteger && rightNum is LuaInteger) {
            return LuaInteger(intOp(leftNum.value, rightNum.value))
        }
        val l = toNumberAsDouble(leftNum, location, source)
        val r = toNumberAsDouble(rightNum, location, source)
        return LuaNumber(floatOp(l, r))
    }

    /**
     * Division always yields a float: 7 / 2 is 3.5, and 1 / 0 follows IEEE rules to Infinity
     * instead of raising an error.
     */
    private fun arithDiv(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val l = toNumberAsDouble(left, location, source)
        val r = toNumberAsDouble(right, location, source)
        return LuaNumber(l / r)
    }

    /**
     * Integer floor division rejects a zero divisor through floorDivLong. The float path floors
     * the quotient, so 7.0 // 2 is 3.0 and -7.0 // 2 is -4.0.
     */
    private fun arithFloorDiv(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val leftNum = toNumberValue(left, location, source)
        val rightNum = toNumberValue(right, location, source)
        if (leftNum is LuaInteger && rightNum is LuaInteger) {
            return LuaInteger(floorDivLong(leftNum.value, rightNum.value, location, source))
        }
        val l = toNumberAsDouble(leftNum, location, source)
        val r = toNumberAsDouble(rightNum, location, source)
        return LuaNumber(kotlin.math.floor(l / r))
    }

    /**
     * The float remainder keeps the divisor's sign by subtracting the floored multiple: 5.5 % 2
     * gives 5.5 - 2·2 = 1.5, and -5.5 % 2 gives -5.5 - (-3)·2 = 0.5.
     */
    private fun arithMod(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val leftNum = toNumberValue(left, location, source)
        val rightNum = toNumberValue(right, location, source)
        if (leftNum is LuaInteger && rightNum is LuaInteger) {
            return LuaInteger(floorModLong(leftNum.value, rightNum.value, location, source))
        }
        val l = toNumberAsDouble(leftNum, location, source)
        val r = toNumberAsDouble(rightNum, location, source)
        val m = l - kotlin.math.floor(l / r) * r
        return LuaNumber(m)
    }

    /**
     * Exponentiation always returns a float, so 2 ^ 3 is 8.0.
     */
    private fun arithPow(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val l = toNumberAsDouble(left, location, source)
        val r = toNumberAsDouble(right, location, source)
        return LuaNumber(l.pow(r))
    }

    /**
     * Only strings and numbers concatenate. Numbers use Kotlin's toString, so integer 1 becomes
     * "1" and float 2.0 becomes "2.0".
     */
    private fun concat(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val l = toLuaStringOrNull(left) ?: throw LuaRuntimeException("无法拼接类型：${left::class.simpleName}", location, source)
        val r = toLuaStringOrNull(right) ?: throw LuaRuntimeException("无法拼接类型：${right::class.simpleName}", location, source)
        return LuaString(l + r)
    }

    /**
     * Integers and floats compare with each other. Strings compare with String.compareTo, that is
     * by UTF-16 code units. A number against a string, or any other pair, is an error.
     */
    private fun compare(left: LuaValue, right: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): Int {
        if ((left is LuaInteger || left is LuaNumber) && (right is LuaInteger || right is LuaNumber)) {
            return compareNumbers(left, right)
        }
        if (left is LuaString && right is LuaString) {
            return left.value.compareTo(right.value)
        }
        throw LuaRuntimeException(
            "不支持的比较类型：${left::class.simpleName} 与 ${right::class.simpleName}",
            location,
            source,
        )
    }

    /**
     * Two integers compare exactly as Long. A mixed pair is compared after converting the integer
     * to Double.
     */
    private fun compareNumbers(left: LuaValue, right: LuaValue): Int {
        val leftLong = (left as? LuaInteger)?.value
        val rightLong = (right as? LuaInteger)?.value
        if (leftLong != null && rightLong != null) {
            return leftLong.compareTo(rightLong)
        }
        val l = when (left) {
            is LuaInteger -> left.value.toDouble()
            is LuaNumber -> left.value
            else -> 0.0
        }
        val r = when (right) {
            is LuaInteger -> right.value.toDouble()
            is LuaNumber -> right.value
            else -> 0.0
        }
        return l.compareTo(r)
    }

    /**
     * Negation keeps the integer or float kind of the operand after numeric-string conversion.
     */
    private fun negateNumber(value: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        val num = toNumberValue(value, location, source)
        return when (num) {
            is LuaInteger -> LuaInteger(-num.value)
            is LuaNumber -> LuaNumber(-num.value)
            else -> LuaNumber(0.0)
        }
    }

    /**
     * Gives the text used by concatenation, or null for types that cannot be concatenated.
     */
    private fun toLuaStringOrNull(value: LuaValue): String? {
        return when (value) {
            is LuaString -> value.value
            is LuaInteger -> value.value.toString()
            is LuaNumber -> value.value.toString()
            else -> null
        }
    }

    /**
     * Numbers pass through unchanged, and strings are parsed with parseStringToNumber, so "0x10"
     * becomes integer 16 and "1e2" becomes float 100.0. Other types, or strings that do not parse,
     * raise an arithmetic type error named by luaTypeName.
     */
    private fun toNumberValue(value: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaValue {
        return when (value) {
            is LuaInteger, is LuaNumber -> value
            is LuaString -> {
                val parsed = parseStringToNumber(value.value)
                    ?: throw typeErrorForArithmetic(value, location, source)
                parsed
            }
            else -> throw typeErrorForArithmetic(value, location, source)
        }
    }

    private fun typeErrorForArithmetic(value: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): LuaRuntimeException {
        val typeName = luaTypeName(value)
        return LuaRuntimeException("尝试对 $typeName 执行算术运算", location, source)
    }

    /**
     * Converts to Double after the same checks, so integers widen: 3 becomes 3.0.
     */
    private fun toNumberAsDouble(value: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): Double {
        return when (val num = toNumberValue(value, location, source)) {
            is LuaInteger -> num.value.toDouble()
            is LuaNumber -> num.value
            else -> throw LuaRuntimeException("期望数字", location, source)
        }
    }

    /**
     * Bitwise operands must be integral. Floats qualify only when finite and exactly whole, so 4.0
     * becomes 4 and 4.5 fails. Strings qualify only when they parse as decimal or hexadecimal
     * integers, so "4.0" fails.
     */
    private fun toInteger(value: LuaValue, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): Long {
        return when (value) {
            is LuaInteger -> value.value
            is LuaNumber -> {
                val d = value.value
                val l = d.toLong()
                if (!d.isFinite() || d != l.toDouble()) {
                    throw LuaRuntimeException("期望整数，但实际为：LuaNumber($d)", location, source)
                }
                l
            }
            is LuaString -> {
                val parsed = parseStringToInteger(value.value)
                    ?: throw LuaRuntimeException("期望整数，但实际为：LuaString(\"${value.value}\")", location, source)
                parsed
            }
            else -> throw LuaRuntimeException("期望整数，但实际为：${value::class.simpleName}", location, source)
        }
    }

    /**
     * Surrounding whitespace is trimmed first, and an empty string is not a number.
     */
    private fun parseStringToNumber(text: String): LuaValue? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        val isHex = trimmed.startsWith("0x") || trimmed.startsWith("0X")
        if (isHex) {
            val hasExponent = trimmed.contains('p', ignoreCase = true)
            val hasDot = trimmed.contains('.')
            if (hasExponent || hasDot) {
                return trimmed.toDoubleOrNull()?.let { LuaNumber(it) }
            }
            val hexDigits = trimmed.removePrefix("0x").removePrefix("0X")
            val value = hexDigits.toLongOrNull(16)
            if (value != null) {
                return LuaInteger(value)
            }
            return null
        }

        // Decimal text without '.', 'e' or 'E' becomes an integer when it fits a Long, so "42"
        // gives 42. Text with those marks, or digits too large for a Long, falls back to a Double,
        // so "1e3" gives 1000.0.
        val hasDecimalMark = trimmed.any { it == '.' || it == 'e' || it == 'E' }
        if (!hasDecimalMark) {
            trimmed.toLongOrNull()?.let { return LuaInteger(it) }
        }
        trimmed.toDoubleOrNull()?.let { return LuaNumber(it) }
        return null
    }

    /**
     * Accepts only whole-number text after trimming, either decimal or with a 0x/0X prefix read in
     * base 16; "0x1F" gives 31.
     */
    private fun parseStringToInteger(text: String): Long? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        val isHex = trimmed.startsWith("0x") || trimmed.startsWith("0X")
        if (isHex) {
            val hex = trimmed.removePrefix("0x").removePrefix("0X")
            return hex.toLongOrNull(16)
        }

        return trimmed.toLongOrNull()
    }

    /**
     * Looks up the global string binding on every call. When it is absent or not a table, string
     * field reads yield nil instead of failing.
     */
    private fun stringLibrary(): LuaTable? {
        return globalEnv.resolve("string") as? LuaTable
    }

    /**
     * Only nil and false are falsy; 0 and empty strings count as true.
     */
    private fun isTruthy(value: LuaValue): Boolean {
        if (value == LuaNil) {
            return false
        }
        if (value is LuaBoolean) {
            return value.value
        }
        return true
    }

    /**
     * Truncating division adjusted toward negative infinity: when there is a remainder and the
     * operands' signs differ (their xor is negative), the quotient is lowered by one. For -7 // 2,
     * q = -3 and r = -1, so the result is -4; 7 // 2 stays 3.
     */
    private fun floorDivLong(a: Long, b: Long, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): Long {
        if (b == 0L) {
            throw LuaRuntimeException("除零错误", location, source)
        }
        val q = a / b
        val r = a % b
        return if (r != 0L && (a xor b) < 0) q - 1 else q
    }

    /**
     * Gives a remainder with the divisor's sign, derived from the floored quotient: -7 % 2 is -7 -
     * (-4)·2 = 1, and 7 % -2 is 7 - (-4)·(-2) = -1.
     */
    private fun floorModLong(a: Long, b: Long, location: com.yy.myuko.feature.luaparser.LuaLocation, source: String): Long {
        if (b == 0L) {
            throw LuaRuntimeException("除零错误", location, source)
        }
        val q = floorDivLong(a, b, location, source)
        return a - q * b
    }

    /**
     * A shift count of 64 or more in either direction gives 0. A negative count shifts the other
     * way, and right shifts are logical (ushr), filling with zeros. So 1 << 3 is 8 and 1 << -1 is
     * 0.
     */
    private fun shiftLeft(value: Long, shift: Long): Long {
        if (shift >= 64 || shift <= -64) return 0L
        val s = shift.toInt()
        return if (s >= 0) value shl (s and 63) else value ushr ((-s) and 63)
    }

    /**
     * Mirrors shiftLeft: -1 >> 60 is 15 because ushr fills with zeros, and 8 >> -1 is 16.
     */
    private fun shiftRight(value: Long, shift: Long): Long {
        if (shift >= 64 || shift <= -64) return 0L
        val s = shift.toInt()
        return if (s >= 0) value ushr (s and 63) else value shl ((-s) and 63)
    }

    /**
     * Counts one unit of work and aborts the script once the count exceeds config.maxSteps; with
     * maxSteps 1000, the 1001st step raises the error.
     */
    private fun step(location: com.yy.myuko.feature.luaparser.LuaLocation, source: String) {
        steps += 1
        if (steps > config.maxSteps) {
            throw LuaRuntimeException("脚本执行步数超过限制：${config.maxSteps}", location, source)
        }
    }

    /**
     * Runs block one call level deeper. The limit is checked before incrementing, so with
     * maxRecursionDepth 3 three nested blocks run and a fourth entry raises an error. The finally
     * restores the depth even when the block exits by exception.
     */
    fun <T> withCallDepth(location: com.yy.myuko.feature.luaparser.LuaLocation, source: String, block: () -> T): T {
        if (callDepth >= config.maxRecursionDepth) {
            throw LuaRuntimeException("函数调用深度超过限制：${config.maxRecursionDepth}", location, source)
        }
        callDepth += 1
        return try {
            block()
        } finally {
            callDepth -= 1
        }
    }
}
