package com.yy.myuko.shared.data.cast

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger

/** 投屏诊断专用 logger。 */
private val castDiagLogger: Logger = logger("CastDiag")

/** 由 result / step / err 拼出场景 id（最长 64 字符）；result 缺失或为空时返回 null。 */
internal fun castSceneId(attributes: Map<String, String>): String? =
    attributes["result"]?.takeIf { it.isNotBlank() }?.let {
        // listOfNotNull drops a missing step or err. For example, result "ok" and err "timeout"
        // give "cast:ok:timeout", cut to 64 chars.
        listOfNotNull("cast", it, attributes["step"], attributes["err"])
            .joinToString(":")
            .take(64)
    }
