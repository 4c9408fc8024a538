/*
 * Debug-only rewrite of a patch check response: when a debug mode is set and the response carries
 * a patch for the given resource key, the response is flagged mandatory and, in BAD_MD5 mode, the
 * patch md5 is replaced by the value from corruptMd5. Rewrites and no-patch skips are logged at
 * WARN, while a null mode returns the response untouched.
 */
package com.yy.myuko.business.hotplug.mandatory

import co.touchlab.kermit.Logger
import com.yy.myuko.business.hotplug.model.PatchCheckResponse
import com.yy.myuko.core.platform.DebugMandatory
import com.yy.myuko.core.platform.logger

private val debugLogger: Logger by lazy { logger("Hotplug.Mandatory") }

/**
 * 确定性坏值：每个 md5 字符在十六进制字母表中循环 +1（非十六进制字符按 '0' 处理），
 * 结果必与原值不同，保证 verify 必挂。
 */
internal fun corruptMd5(md5: String): String {
    val alphabet = "0123456789abcdef"
    // Input is trimmed and lowercased before mapping, so "A9 " becomes "ba", 'f' wraps to '0', and
    // a non-hex 'z' gets index -1, which is raised to 0 and yields '1'.
    return md5.trim().lowercase().map { c ->
        alphabet[(alphabet.indexOf(c).coerceAtLeast(0) + 1) % alphabet.length]
    }.joinToString("")
}

/**
 * 调试期对检查响应的改写：把下发给 [patchResourceKey] 的补丁标为 mandatory；
 * [DebugMandatory.Mode.BAD_MD5] 模式下同时把其 fileMd5 换成坏值。日志打 WARN 并带 `（调试开关）` 标记。
 */
internal fun PatchCheckResponse.debugForcedMandatory(
    patchResourceKey: String,
    mode: DebugMandatory.Mode? = DebugMandatory.current(),
): PatchCheckResponse {
    // The mode default is read from DebugMandatory.current() at call time, and null means the
    // debug switch is off.
    if (mode == null) return this
    // Only a patch whose resourceKey matches is rewritten, so a null patch or one for another key
    // takes the skip path.
    val pkg = patch?.takeIf { it.resourceKey == patchResourceKey } ?: run {
        // 服务端当前没给本产物下发补丁 —— 没有 mandatory 项可改。
        debugLogger.w {
            "mandatory_force mode=$mode skipped=no_patch resourceKey=$patchResourceKey" +
                "（调试开关）"
        }
        return this
    }
    val targetMd5 = when (mode) {
        DebugMandatory.Mode.FORCE -> pkg.fileMd5
        DebugMandatory.Mode.BAD_MD5 -> corruptMd5(pkg.fileMd5)
    }
    debugLogger.w {
        "mandatory_force mode=$mode updatePackageId=${pkg.updatePackageId} " +
            "version=${pkg.version} fileMd5=${pkg.fileMd5} target=$targetMd5" +
            "（调试开关）"
    }
    // FORCE keeps the package unchanged, and both modes set mandatory = true while copy keeps
    // every other response field.
    return copy(
        patch = if (mode == DebugMandatory.Mode.BAD_MD5) pkg.copy(fileMd5 = targetMd5) else pkg,
        mandatory = true,
    )
}
