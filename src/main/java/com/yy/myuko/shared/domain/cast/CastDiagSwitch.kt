/*
 * Exposes a single suspend flag check.
 */
package com.yy.myuko.shared.domain.cast

/** 投屏连接诊断开关：开时连接结果事件带上诊断字段。 */
interface CastDiagSwitch {
    suspend fun enabled(): Boolean
}
