/*
 * Effects the my-comments screen handles once; MyCommentsScreen shows each ShowMessage as a toast.
 */
package com.yy.myuko.shared.presentation.screen.mycomment

/** 「我的评论」的一次性副作用。 */
sealed interface MyCommentsEffect {
    data class ShowMessage(val message: String) : MyCommentsEffect
}
