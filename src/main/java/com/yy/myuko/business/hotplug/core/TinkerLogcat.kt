/*
 * Routes Tinker's own logging to Android logcat. Each message is formatted with its arguments and
 * passed through LogRedact before it is written.
 */
package com.yy.myuko.business.hotplug.core

import android.util.Log

import com.tencent.tinker.loader.shareutil.ShareTinkerLog
import com.yy.myuko.core.platform.LogRedact

/**
 * Tinker 日志输出实现。
 *
 * 1. 按参数格式化正文后统一脱敏再输出到 logcat。
 * 2. 错误异常日志与正文合并为一条输出。
 */
object TinkerLogcat : ShareTinkerLog.TinkerLogImp {

    /**
     * String.format is called only when arguments exist, so a message like "100%" logged with no
     * arguments is written as is instead of making format throw.
     */
    private fun String.formatTinkerArgs(vararg args: Any?): String =
        if (args.isEmpty()) this else format(*args)

    override fun d(tag: String, msg: String, vararg obj: Any?) {
        Log.d(tag, LogRedact.text(msg.formatTinkerArgs(*obj)))
    }

    override fun e(tag: String, msg: String, vararg obj: Any?) {
        Log.e(tag, LogRedact.text(msg.formatTinkerArgs(*obj)))
    }

    override fun i(tag: String, msg: String, vararg obj: Any?) {
        Log.i(tag, LogRedact.text(msg.formatTinkerArgs(*obj)))
    }

    override fun printErrStackTrace(tag: String, tr: Throwable, format: String?, vararg obj: Any?) {
        // A null format becomes empty text, and LogRedact.line folds it and the throwable into one
        // error line.
        Log.e(tag, LogRedact.line(format.orEmpty().formatTinkerArgs(*obj), tr))
    }

    override fun v(tag: String, msg: String, vararg obj: Any?) {
        Log.v(tag, LogRedact.text(msg.formatTinkerArgs(*obj)))
    }

    override fun w(tag: String, msg: String, vararg obj: Any?) {
        Log.w(tag, LogRedact.text(msg.formatTinkerArgs(*obj)))
    }
}
