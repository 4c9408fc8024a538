package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

/**
 * Defaults describe an empty idle draft; changing resetVersion alone yields an unequal draft.
 */
data class DanmakuInputDraft(
    val text: String = "",
    val resetVersion: Long = 0L,
    val isSending: Boolean = false,
)

/** The typed text changes; the sending flag and reset version stay. */
internal fun withText(draft: DanmakuInputDraft, text: String): DanmakuInputDraft = draft.copy(text = text)

internal fun startSending(draft: DanmakuInputDraft): DanmakuInputDraft = draft.copy(isSending = true)

/**
 * A send that went out clears the input only while it still holds the sent [content]; text typed
 * during the send is kept. Clearing bumps resetVersion so the field resets.
 */
internal fun finishSending(draft: DanmakuInputDraft, content: String, sent: Boolean): DanmakuInputDraft =
    if (sent && draft.text == content) {
        DanmakuInputDraft(resetVersion = draft.resetVersion + 1)
    } else {
        draft.copy(isSending = false)
    }
