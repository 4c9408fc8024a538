/*
 * Holds either an ASCII host string or a rejection reason.
 */
package com.yy.myuko.shared.domain.link

sealed interface NormalizedHost {
    data class Ok(val ascii: String) : NormalizedHost

    data class Rejected(val reason: RejectReason) : NormalizedHost
}
