package com.yy.myuko.shared.presentation.screen.film.component

// 待执行的 FilmFlow 跳转：目标视频、token 与 armCount。
internal data class FilmFlowPendingNavigation(
  val videoId: String,
  val token: String,
  val armCount: Int,
)
