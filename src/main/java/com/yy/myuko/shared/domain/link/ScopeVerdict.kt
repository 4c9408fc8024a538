/*
 * Either allowed with a confirmation flag, or rejected with a reason.
 */
package com.yy.myuko.shared.domain.link

sealed interface ScopeVerdict {
    data class Allowed(val confirm: Boolean) : ScopeVerdict

    data class Rejected(val reason: RejectReason) : ScopeVerdict
}
