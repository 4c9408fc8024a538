/*
 * Pairs a normalized fingerprint with a status; both fallback constants have an empty signature
 * and differ only by status.
 */
package com.yy.myuko.shared.data.security.integrity

/** native自校验签名 + 状态 */
data class NativeSigResult(val signature: String, val status: String) {
    companion object {
        /** 核验成功但未读到合法指纹/或非true：保守不阻断、不判mismatch */
        val Unread = NativeSigResult("", "unread")

        /** 无native结果/解析失败：本地无结论、不阻断 */
        val Unavailable = NativeSigResult("", "unavailable")
    }
}
