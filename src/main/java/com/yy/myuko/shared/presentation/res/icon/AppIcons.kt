package com.yy.myuko.shared.presentation.res.icon

/** The app's icon set: each icon is an extension on this object, in its own file. */
object AppIcons
