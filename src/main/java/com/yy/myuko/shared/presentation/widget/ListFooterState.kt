package com.yy.myuko.shared.presentation.widget

/** What the footer row of a paged list shows. */
enum class ListFooterState {
    Loading,
    End,
    Failed,
}
