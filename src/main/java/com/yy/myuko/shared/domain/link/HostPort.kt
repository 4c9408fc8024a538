/*
 * Result of splitHostPort: either the bare host, or the reason the authority was refused.
 */
package com.yy.myuko.shared.domain.link

/**
 * 端口拆分结果。
 */
internal sealed interface HostPort {
    data class Ok(val host: String) : HostPort
    data class Rejected(val reason: RejectReason) : HostPort
}
