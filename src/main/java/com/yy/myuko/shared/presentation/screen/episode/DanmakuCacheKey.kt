/*
 * Cache key whose equality combines a private episode tag with an account session snapshot.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

internal data class DanmakuCacheKey(
    private val episodeTag: String,
    val accountSession: AccountSessionSnapshot,
)
