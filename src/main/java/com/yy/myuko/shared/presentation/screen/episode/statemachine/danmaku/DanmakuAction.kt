/*
 * Declares every action the danmaku state machine can receive, as one sealed type whose subtypes
 * carry the data each action needs. Argument-free actions are data objects, and the rest are data
 * classes with value equality. Like and send requests each come as a started/finished pair; a
 * like's pair repeats the same danmakuId and accountId, so the result can be matched to its
 * request.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/**
 * Being sealed, all subtypes must sit in this module and package, so an exhaustive when over
 * DanmakuAction needs no else branch, and each new subtype must be handled by every such when.
 */
sealed interface DanmakuAction {
    /**
     * Data objects are singletons with a generated toString that prints just the name, which keeps
     * logged actions readable.
     */
    data object Toggle : DanmakuAction
    /**
     * The default means SetEnabled() with no argument disables danmaku.
     */
    data class SetEnabled(val enabled: Boolean = false) : DanmakuAction
    data class SetEnabledByUser(val enabled: Boolean) : DanmakuAction
    /**
     * The default means SetPaused() with no argument resumes.
     */
    data class SetPaused(val paused: Boolean = false) : DanmakuAction
    data class LoadDanmaku(val episodeTag: String, val durationMillis: Long?) : DanmakuAction
    /**
     * Only toString is overridden, so equals, hashCode and copy still compare and copy the full
     * danmaku list.
     */
    data class AppendDanmakuSegment(
        val episodeTag: String,
        val danmaku: List<DanmakuUiModel>,
        val segmentIndex: Int,
        val accountSession: AccountSessionSnapshot,
        val playheadSegment: Int
    ) : DanmakuAction {
        // Prints only the number of danmaku instead of the whole list
        override fun toString(): String =
            "AppendDanmakuSegment(episodeTag=$episodeTag, danmaku=${danmaku.size} 条, " +
                "segmentIndex=$segmentIndex, playheadSegment=$playheadSegment, accountSession=$accountSession)"
    }
    data class UpdateConfig(val config: DanmakuConfig) : DanmakuAction
    data class SetTypeBlocked(val type: DanmakuBlockType, val blocked: Boolean) : DanmakuAction
    data class AddBlockedWord(val input: String) : DanmakuAction
    data class RemoveBlockedWord(val word: String) : DanmakuAction
    data object ClearBlockedWords : DanmakuAction
    data object RefreshBlockedWords : DanmakuAction
    data object ClearDanmaku : DanmakuAction
    data object ResetSettings : DanmakuAction
    data class SetBlockedWordsEnabled(val enabled: Boolean) : DanmakuAction
    data class BlockedAuthorsLoaded(val entries: List<BlockedAuthorEntry>) : DanmakuAction
    data class RemoveDanmakuByAuthor(val authorId: String) : DanmakuAction

    data class LikeStarted(
        val danmakuId: String,
        val accountId: String,
        val like: Boolean
    ) : DanmakuAction

    /**
     * The succeeded flag reports the outcome of the request that LikeStarted announced with the
     * same ids.
     */
    data class LikeFinished(
        val danmakuId: String,
        val accountId: String,
        val succeeded: Boolean
    ) : DanmakuAction

    data class UpdateInputDraft(val text: String) : DanmakuAction
    /**
     * The sent content travels with the result flag.
     */
    data class InputSendFinished(val content: String, val sent: Boolean) : DanmakuAction
    data object InputSendStarted : DanmakuAction
    data class RemoveDanmaku(val danmakuId: String) : DanmakuAction
    data object ReloadForBlockListChange : DanmakuAction
    data class AddSentDanmaku(val danmaku: DanmakuUiModel) : DanmakuAction
    data class SelectSendSkin(val skinId: String) : DanmakuAction
    data object ClearSendSkin : DanmakuAction
    data class UpdateSendColor(val color: Color) : DanmakuAction
    data class UpdateSendConfig(val config: DanmakuSendConfig) : DanmakuAction
    data class AccountSessionChanged(
        val accountSession: AccountSessionSnapshot
    ) : DanmakuAction
}
