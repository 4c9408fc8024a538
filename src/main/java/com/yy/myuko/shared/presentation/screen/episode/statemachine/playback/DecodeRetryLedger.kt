package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * Per-episode decode retry ledger: the failed codes and the auto-retry count. When the episode
 * changes, the history is cleared.
 */
internal data class DecodeRetryLedger(
    val episodeKey: String? = null,
    /** 本剧集已记下的失败错误码。 */
    val failedCodes: Set<String> = emptySet(),
    val autoRetries: Int = 0,
) {
    /**
     * The same key keeps codes and retry count. Any other key, including the first one after a
     * null episodeKey, starts from zero.
     */
    fun forEpisode(key: String): DecodeRetryLedger =
        if (key == episodeKey) {
            this
        } else {
            DecodeRetryLedger(episodeKey = key)
        }

    fun withAutoRetry(): DecodeRetryLedger =
        copy(autoRetries = autoRetries + 1)

    /**
     * Adds the code verbatim, so case variants can coexist, and withoutFailed drops all of them.
     */
    fun withFailed(code: String): DecodeRetryLedger =
        copy(failedCodes = failedCodes + code)

    /** 撤销该错误码（忽略大小写）。 */
    fun withoutFailed(code: String): DecodeRetryLedger =
        copy(failedCodes = failedCodes.filterNot { it.equals(code, ignoreCase = true) }.toSet())
}
