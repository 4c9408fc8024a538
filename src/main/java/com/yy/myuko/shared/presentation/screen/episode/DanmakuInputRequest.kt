/*
 * Pairs a token and an identity with a private epoch that also takes part in equality.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class DanmakuInputRequest(
    private val epoch: Long,
    val token: DanmakuInputRequestToken,
    val identity: DanmakuInputIdentity,
)
