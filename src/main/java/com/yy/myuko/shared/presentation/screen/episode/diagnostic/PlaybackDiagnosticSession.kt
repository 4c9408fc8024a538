package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import java.net.URI

/**
 * 诊断会话键：线路、集号与播放代数；换线路、换集或重新加载（代数加一）都开始新的会话。
 */
fun PlaybackState.Playing.toPlaybackDiagnosticSessionKey(): String =
    "${selection.playerCode}:${selection.episodeNum}:$playbackGeneration"

/** 诊断日志里只记地址的主机名；解析不出主机时为 null。 */
fun String.toDiagnosticHostOrNull(): String? =
    runCatching { URI(trim()).host }.getOrNull()?.takeIf { it.isNotBlank() }
