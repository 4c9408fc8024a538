/*
 * Defines the membership error type and its conversion from any DomainError through the generic
 * error mapping.
 */
package com.yy.myuko.shared.domain.membership.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

/** 会员领域错误。 */
sealed interface MembershipError {
    /**
     * A text that every variant must supply.
     */
    val message: String

    /** The message is copied from the wrapped error. */
    data class Generic(val error: GenericError) : MembershipError {
        override val message: String = error.message
    }
}

/**
 * Every DomainError becomes the Generic variant, the only one declared.
 */
fun DomainError.toMembershipError(): MembershipError = MembershipError.Generic(toGenericError())
