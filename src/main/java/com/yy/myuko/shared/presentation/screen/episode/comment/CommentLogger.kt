/*
 * Shared logger tagged "Comment" for the comment package.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.core.platform.logger

internal val CommentLogger = logger("Comment")
