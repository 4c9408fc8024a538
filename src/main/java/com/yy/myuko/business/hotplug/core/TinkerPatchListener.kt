/*
 * Adds a per-md5 limit on patch synthesis to Tinker's default patch check. The base check runs
 * first, and only a passing result is then run through gate, which may turn it into -7.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context

import com.tencent.tinker.lib.listener.DefaultPatchListener
import com.yy.myuko.core.platform.logger

/**
 * 补丁合成监听器。
 *
 * 继承 [DefaultPatchListener]，按补丁 md5 对合成次数做上限门控：
 * 达上限时 patchCheck 返回 -7，拒收本次合成。
 */
class TinkerPatchListener(
    context: Context,
    private val counter: PatchSynthesisCounter = PatchSynthesisCounter(context),
) : DefaultPatchListener(context) {

    private val logger = logger("Hotplug.PatchListener")

    /**
     * 合成门控：仅当检查通过（code==0）且带 md5 时计数；达上限返回 -7，
     * 计数失败时原样放行。
     */
    internal fun gate(code: Int, md5: String?): Int {
        if (code != 0 || md5.isNullOrBlank()) return code
        // A false from tryAcquire rejects with -7, while an exception lets the original code
        // through. For example, code 0 with md5 abc and a refused acquire returns -7.
        return runCatching { counter.tryAcquire(md5) }
            .fold(
                onSuccess = { allowed ->
                    if (allowed) code else {
                        // count is wrapped in runCatching so that a failure while logging cannot
                        // change the -7 result.
                        logger.e { "补丁合成次数达上限，拒收：md5=$md5 count=${runCatching { counter.count(md5) }.getOrNull()}" }
                        -7
                    }
                },
                onFailure = { error ->
                    logger.w(error) { "补丁合成计数失败，放行：md5=$md5" }
                    code
                },
            )
    }

    override fun patchCheck(path: String?, md5: String?): Int {
        return gate(super.patchCheck(path, md5), md5)
    }

}
