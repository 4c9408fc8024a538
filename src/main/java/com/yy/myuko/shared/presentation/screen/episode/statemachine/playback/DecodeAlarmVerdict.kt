/*
 * Holds the three verdicts a decode alarm check can return.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** [judgeDecodeAlarm] 的结论：确认是解码故障、播放仍在推进（误报），或暂不能判定。 */
internal enum class DecodeAlarmVerdict {
    Confirmed,
    Alive,
    Undetermined,
}
