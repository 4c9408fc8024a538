/*
 * Runs a risk collection script in a new JsRunner on the Default dispatcher and turns its result
 * into string signals. collect builds the program text by appending a wrapper to the script code.
 * The wrapper injects the serialized context and calls the named entry function. collect then
 * evaluates the program with the configured timeout and optional host bridge. Success becomes
 * parsed signals and Failure becomes a thrown exception.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.feature.loader.JsExecutionResult
import com.yy.myuko.feature.loader.JsHostBridge
import com.yy.myuko.feature.loader.JsRunner
import com.yy.myuko.feature.riskcollector.RiskCollectContext
import com.yy.myuko.feature.riskcollector.RiskScript
import com.yy.myuko.feature.riskcollector.RiskScriptRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * [RiskScriptRunner] 的实现：经 [JsRunner] 执行采集脚本。
 *
 *  - context 经 JSON 序列化后作为 `__ctx` 传入脚本的 `entry(ctx)`；
 *  - 每次采集新建一个 [JsRunner]，执行后关闭；
 *  - 执行成功时结果解析为信号 `Map<String, String>`，失败时抛 [RiskScriptExecutionException]。
 *
 * [runnerFactory] 可注入 JsRunner 工厂，默认 `JsRunner()`。
 */
class JsRunnerRiskScriptRunner(
    private val runnerFactory: () -> JsRunner = { JsRunner() },
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val timeoutMillis: Long = 1500L,
    private val bridge: JsHostBridge? = null,
) : RiskScriptRunner {

    override suspend fun collect(script: RiskScript, context: RiskCollectContext): Map<String, String> =
        withContext(Dispatchers.Default) {
            val program = buildProgram(script, context)
            // The runner exists only for this call, and `use` closes it even when evaluate throws,
            // so no runner state carries over between collections.
            val result = runnerFactory().use { runner ->
                runner.evaluate(program, script.id, timeoutMillis, bridge)
            }
            // Failure's reason and message pass straight into the exception, so callers see the
            // runner's failure details rather than an empty map.
            when (result) {
                is JsExecutionResult.Success -> parseSignals(json, result.value)
                is JsExecutionResult.Failure -> throw RiskScriptExecutionException(
                    result.reason,
                    result.message,
                )
            }
        }

    /**
     * 拼出 `evaluate` 输入：用户脚本之后追加一个立即执行函数，
     * 以 `__ctx` 调用 `entry(__ctx)` 并返回其结果。
     *
     *  - 若 `entry` 不是函数，或其返回 `undefined` / `null`，结果为空对象 `{}`。
     */
    private fun buildProgram(script: RiskScript, context: RiskCollectContext): String {
        // JSON object text is also a valid JavaScript object literal, which is why it can be
        // spliced in below as the value of `__ctx` without escaping.
        val ctxJson = json.encodeToString(JsonObject.serializer(), contextToJson(context))
        return buildString {
            append(script.code)
            // The leading newline and semicolon stop the wrapper from merging with the script's
            // last line, for example a script ending in a line comment or an expression with no
            // semicolon.
            append("\n;(function(){\n")
            append("  var __ctx = ").append(ctxJson).append(";\n")
            // script.entry is spliced in as raw source text. `typeof` on an undeclared name yields
            // 'undefined' instead of throwing, so a missing entry ends as `{}` rather than a
            // script error.
            append("  var __r = (typeof ").append(script.entry)
            append(" === 'function') ? ").append(script.entry).append("(__ctx) : null;\n")
            // The wrapper is the program's final expression, so its return value is the program's
            // completion value.
            append("  return (__r === undefined || __r === null) ? {} : __r;\n})()")
        }
    }

    companion object
}
