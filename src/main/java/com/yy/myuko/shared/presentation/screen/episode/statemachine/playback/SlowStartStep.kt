/*
 * Each step carries a fixed lowercase wire string beside its name.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 慢起播时已走过的补救步骤：同一主机重新解析，或换主机重新解析。 */
enum class SlowStartStep(val wire: String) {
    ReResolveSameHost("same_host"),
    ReResolveNewHost("new_host"),
}
