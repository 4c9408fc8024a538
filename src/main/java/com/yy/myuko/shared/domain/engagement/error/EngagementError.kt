/*
 * Wraps any domain error as the single Generic case of EngagementError.
 */
package com.yy.myuko.shared.domain.engagement.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError

/** 互动计数错误。 */
sealed interface EngagementError {
    val message: String

    /** The message is copied from the wrapped error. */
    data class Generic(val error: GenericError) : EngagementError {
        override val message: String = error.message
    }
}

/**
 * The error is converted with toGenericError first, so the message is whatever that generic error
 * carries.
 */
fun DomainError.toEngagementError(): EngagementError = EngagementError.Generic(toGenericError())
