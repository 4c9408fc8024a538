package com.yy.myuko.feature.advertising

import androidx.compose.runtime.internal.StabilityInferred
import com.windmill.sdk.WindMillError

/**
 * A locally generated no-fill surfaced as an ordinary WindMillError, so it flows
 * through the same failure path a real no-fill uses.
 *
 * The error code is 700000; the reason string is returned as both the message and
 * the extra error code.
 */
@StabilityInferred(parameters = 1)
class Abi32LocalNoFill(private val reason: String) : WindMillError {
    override fun getErrorCode(): Int = 700000

    override fun getMessage(): String = reason

    override fun getExtraErrorCode(): String = reason

    companion object
}
