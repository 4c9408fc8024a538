// Stand-in for the app's JavaScript runner over the native QuickJS library (libjsrunner), which is
// not here: a runner can be made and closed, and evaluating throws UnsatisfiedLinkError as the
// unlinked JNI method does.
package com.yy.myuko.feature.loader

/** Host functions a script may call by name, with a JSON argument and a JSON answer. */
interface JsHostBridge {
    fun call(name: String, argsJson: String): String?
}

/** The outcome of one evaluation: the result as JSON text, or a failure with its reason. */
sealed class JsExecutionResult {
    data class Success(val value: String) : JsExecutionResult()
    data class Failure(val reason: String, val message: String) : JsExecutionResult()
}

class JsRunner : AutoCloseable {
    fun evaluate(program: String, name: String, timeoutMillis: Long, bridge: JsHostBridge?): JsExecutionResult =
        throw UnsatisfiedLinkError("native JavaScript runner not loaded")

    override fun close() = Unit
}
