package com.yy.myuko.component.ktor.addressing

/** native 调用显式结果。 */
public sealed interface AddressingNativeResult {
    /**
     * Ok has no payload; only Fallback carries a reason and found.
     */
    public data object Ok : AddressingNativeResult
    /** 显式 fallback：reason 为失败分类；found = JNA 不兼容时 JNA 版本提示（其它为 null）。 */
    public data class Fallback(val reason: String, val found: String?) : AddressingNativeResult
}
