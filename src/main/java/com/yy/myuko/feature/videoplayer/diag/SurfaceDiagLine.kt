/*
 * Builds one space-separated key=value diagnostic line behind a fixed prefix; missing hashes print
 * as null, and extra is appended only when non-empty.
 */
@file:JvmName("SurfaceDiagKt")

package com.yy.myuko.feature.videoplayer.diag

internal fun formatSurfaceDiagLine(
  step: String,
  thread: String,
  surfaceHash: Int?,
  clockMs: Long,
  playback: String,
  playerHash: Int?,
  screenMode: String,
  extra: String,
): String =
  buildString {
    append("SURFDIAG5524")
    append(" step=").append(step)
    append(" thr=").append(thread)
    // toUInt makes the hex unsigned, so a hash of -1 prints ffffffff rather than -1.
    append(" surf=").append(surfaceHash?.toUInt()?.toString(16) ?: "null")
    append(" ms=").append(clockMs)
    append(" play=").append(playback)
    append(" player=").append(playerHash?.toUInt()?.toString(16) ?: "null")
    append(" mode=").append(screenMode)
    if (extra.isNotEmpty()) append(' ').append(extra)
  }
