/*
 * Serializable response wrapping a success flag, a message and a guess-you-like payload.
 */
package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

@Serializable
data class GuessYouLikeApiData(
    val success: Boolean,
    val message: String,
    val guessYouLike: GuessYouLikeInfo,
)
