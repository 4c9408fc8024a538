/*
 * Pairs an account session with a comment ID, so like state is kept per account.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

internal data class CommentLikeKey(val session: AccountSessionSnapshot, val commentId: String)
