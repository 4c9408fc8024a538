/*
 * Maps one cast session snapshot to a hold-or-release choice for the wake locks.
 */
package com.yy.myuko.shared.domain.cast

/**
 * 投屏时是否持有 CPU / Wi-Fi 锁：连着设备且电视在播或正在准备播放时持有
 * （本机还要续播控制、上报进度和为本地片源供流），其余时候释放。
 */
fun shouldHoldCastWakeLock(snapshot: CastSessionSnapshot): Boolean {
    // Any state other than Connected releases.
    val playback = (snapshot.state as? CastSessionState.Connected)?.playback ?: return false
    return playback.isPlaying || playback.isPreparing
}
