/*
 * Models an empty-state action: either a tappable link after prefix text, or a button.
 */
package com.yy.myuko.shared.presentation.widget

sealed interface EmptyHint {
    data class Link(val prefix: String, val text: String, val onClick: () -> Unit) : EmptyHint
    data class Button(val text: String, val onClick: () -> Unit) : EmptyHint
}
