package com.yy.myuko.shared.domain.link

/**
 * 闸门裁决。
 *
 * - Open：放行。uri 为规范化后重组的地址，displayHost 为规范化后的 host，
 *   confirm 表示打开前是否需要确认。
 * - Reject：拒绝，reason 为拒绝原因。
 */
sealed interface LinkDecision {
    data class Open(val uri: String, val displayHost: String, val confirm: Boolean) : LinkDecision
    data class Reject(val reason: RejectReason) : LinkDecision
}
