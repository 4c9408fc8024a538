/*
 * Sealed family of dynscript failures where each subclass fixes its own message format, so callers
 * can match over a closed set.
 */
package com.yy.myuko.feature.riskcollector.dynscript

/**
 * 动态风控脚本域异常。
 */
sealed class DynScriptException(msg: String) : Exception(msg) {
    class SignatureInvalid(where: String) : DynScriptException("dynscript: signature invalid: $where")
    /**
     * got and last appear only in the message text; no field keeps them.
     */
    class StaleGlobalVersion(got: Long, last: Long) :
        DynScriptException("dynscript: stale global_version got=$got last=$last")
    class NoActiveScript : DynScriptException("dynscript: no active risk script")
    class ContentMismatch : DynScriptException("dynscript: blob sha256 mismatch")
    class EmptyHead : DynScriptException("dynscript: empty head (global_version=0)")
    class ApiFailure(what: String) : DynScriptException("dynscript: api failure: $what")
}
