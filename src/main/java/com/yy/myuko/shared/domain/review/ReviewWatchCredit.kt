/*
 * Pairs a video id with a number of watched seconds.
 */
package com.yy.myuko.shared.domain.review

data class ReviewWatchCredit(
    val videoId: String,
    val seconds: Int,
)
