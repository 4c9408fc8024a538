/*
 * Tracks comment drafts per key in immutable maps: edits replace one entry, a post first reserves
 * its key in postingDraftKeys, then settling releases the key and, on success, clears matching
 * text while bumping resetVersion.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

internal fun Map<String, CommentDraft>.withDraftText(key: String, text: String): Map<String, CommentDraft> {
    val draft = this[key] ?: CommentDraft()
    // Unchanged text returns the same map instance instead of a copy.
    if (draft.text == text) return this
    return this + (key to draft.copy(text = text))
}

internal fun Map<String, CommentDraft>.clearedAfterPosted(key: String, postedContent: String): Map<String, CommentDraft> {
    val draft = this[key] ?: return this
    // Text edited after sending keeps the draft, e.g. sent "hi" while the box now holds "hi all".
    if (draft.text.trim() != postedContent.trim()) return this
    return this + (key to CommentDraft(resetVersion = draft.resetVersion + 1))
}

internal fun commentDraftKey(replyToCommentId: String?): String =
    if (replyToCommentId.isNullOrBlank()) "comment" else "reply:$replyToCommentId"

internal fun CommentState.startPostingDraft(key: String): CommentState? {
    // Null means a post for this key is already in flight.
    if (key in postingDraftKeys) return null
    return copy(postingDraftKeys = postingDraftKeys + key)
}

internal fun CommentState.settlePostedDraft(key: String, postedContent: String, success: Boolean): CommentState {
    return copy(
        drafts = if (success) drafts.clearedAfterPosted(key, postedContent) else drafts,
        postingDraftKeys = postingDraftKeys - key,
    )
}
