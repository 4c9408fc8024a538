package com.yy.myuko.shared

/**
 * The shared module's Compose resources accessor: [Drawable0_commonMain.kt] and the font accessors
 * hang their resources on [Res.drawable], [Res.font] and [Res.string]. The files sit on the class path under
 * `composeResources/com.yy.myuko.shared/`.
 */
object Res {
    object drawable

    object font

    object string
}
