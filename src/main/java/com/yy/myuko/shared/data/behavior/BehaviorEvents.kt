package com.yy.myuko.shared.data.behavior

/** Event names shared by several screens. */
object BehaviorEvents {
    /** A card left the screen; carries [BehaviorParam.VIEW_DURATION_MS] and [BehaviorParam.IS_CLICKED]. */
    const val ITEM_QUIT = "item_quit"
}

/** Keys of an event's extra fields. */
object BehaviorParam {
    const val VIEW_DURATION_MS = "view_duration_ms"
    const val IS_CLICKED = "is_clicked"
}
