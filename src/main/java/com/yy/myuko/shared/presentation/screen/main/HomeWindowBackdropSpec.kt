/*
 * Describes a window backdrop by header and page ARGB colours plus two bottom pixel extents.
 */
package com.yy.myuko.shared.presentation.screen.main

data class HomeWindowBackdropSpec(
  val headerArgb: Int,
  val solidBottomPx: Int,
  val fadeBottomPx: Int,
  val pageArgb: Int,
) {
  companion object {
    fun solid(argb: Int): HomeWindowBackdropSpec =
      HomeWindowBackdropSpec(argb, 0, 0, argb)
  }
}
