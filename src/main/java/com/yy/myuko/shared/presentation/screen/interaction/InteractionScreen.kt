/*
 * Renders the notifications for replies to the user's comments and sends every tap to a view
 * model, which answers with new state and one-shot navigation effects. InteractionScreen creates
 * the view model, collects its state, forwards app-foreground events, and turns OpenComment and
 * OpenVideo effects into the navigation callbacks. InteractionScreenContent is stateless: from its
 * inputs it picks an error, empty or list layout, lays a stale-content bar over the top, and shows
 * a bottom-sheet reply editor while replyingTo is non-null. ReplyCard and ReplyInputSheet both
 * draw nothing when the notice has no first actor, and two small helpers pick the like label and
 * the reply body text.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.presentation.common.OnAppForeground
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.res.icon.PlayLikeClicked
import com.yy.myuko.shared.presentation.res.icon.PlayLikeNormal
import com.yy.myuko.shared.presentation.res.icon.Reply
import com.yy.myuko.shared.presentation.screen.interaction.component.ActionPillButton
import com.yy.myuko.shared.presentation.screen.interaction.component.ActorNameRow
import com.yy.myuko.shared.presentation.screen.interaction.component.InteractionAvatar
import com.yy.myuko.shared.presentation.screen.interaction.component.MessageCard
import com.yy.myuko.shared.presentation.screen.interaction.component.OriginalCommentQuote
import com.yy.myuko.shared.presentation.screen.interaction.component.VideoCoverThumbnail
import com.yy.myuko.shared.presentation.screen.interaction.component.VideoSourceLink
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

@Composable
fun InteractionScreen(
    onBack: () -> Unit,
    toComment: (videoId: String, commentId: String) -> Unit,
    toVideo: (videoId: String) -> Unit,
) {
    // The factory lambda runs only when the current ViewModelStoreOwner holds no
    // InteractionViewModel yet, so the same instance survives recomposition.
    val model = viewModel { InteractionViewModel() }
    // Delegated state: each new state emission recomposes this function and passes fresh fields
    // down to the stateless content.
    val state by model.stateCollectAsStateWithLifecycle()
    OnAppForeground(model::onAppForeground)

    // Keyed on model, so the collector starts once per view-model instance. The toComment and
    // toVideo lambdas it calls are the ones captured when the effect launched, not ones passed in
    // later recompositions.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is InteractionEffect.OpenComment -> toComment(effect.videoId, effect.commentId)
                is InteractionEffect.OpenVideo -> toVideo(effect.videoId)
            }
        }
    }

    // Retry calls load while the stale bar calls refreshFromStaleBar, so these two paths can
    // behave differently inside the view model.
    InteractionScreenContent(
        messages = state.messages,
        replyingTo = state.replyingTo,
        onBack = onBack,
        stale = state.isStale,
        showLoadError = state.showLoadError,
        onRetry = model::load,
        onRefreshStale = model::refreshFromStaleBar,
        onCommentClick = model::onCommentClick,
        onVideoClick = model::onVideoClick,
        onReplyClick = model::onReplyClick,
        onLikeClick = model::onLikeClick,
        onReplyDismiss = model::onReplyDismiss,
        onReplySubmit = model::onReplySubmit,
    )
}

/**
 * Stateless content of the interaction screen.
 */
@Composable
fun InteractionScreenContent(
    messages: List<Notice<NoticePayload.Reply>>,
    replyingTo: Notice<NoticePayload.Reply>?,
    onBack: () -> Unit,
    stale: Boolean = false,
    showLoadError: Boolean = false,
    onRetry: () -> Unit = {},
    onRefreshStale: () -> Unit = onRetry,
    onCommentClick: (Notice<NoticePayload.Reply>) -> Unit,
    onVideoClick: (Notice<NoticePayload.Reply>) -> Unit,
    onReplyClick: (Notice<NoticePayload.Reply>) -> Unit,
    onLikeClick: (Notice<NoticePayload.Reply>) -> Unit,
    onReplyDismiss: () -> Unit,
    onReplySubmit: (String) -> Unit,
) {
    // The status-bar inset is applied to the outer column, so both the nav bar and the content
    // start below the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars)
    ) {
        NavBar(title = "回复我的", onBack = onBack)

        // weight(1f) gives this Box all the height left under the NavBar. Using a Box lets the
        // StaleContentBar overlap the top of whichever layout is shown.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Branch order matters: showLoadError wins even when messages is non-empty. For
                // example, a failed refresh with 5 cached messages shows only the error
                // placeholder.
                when {
                    showLoadError -> {
                        // The 1f spacer above and the 2f spacer below put the placeholder at one
                        // third of the free height.
                        Spacer(modifier = Modifier.weight(1f))
                        StatusPlaceholder(
                            state = StatusState.Error(onRetry),
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                        Spacer(modifier = Modifier.weight(2f))
                    }

                    messages.isEmpty() -> {
                        Spacer(modifier = Modifier.weight(1f))
                        EmptyPlaceholder(
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            icon = AppIcons.EmptyItem2, text = "这里空空如也～"
                        )
                        Spacer(modifier = Modifier.weight(2f))
                    }

                    else -> {
                        // A plain scrolling Column composes every message at once, not lazily, so
                        // its cost grows with the list length.
                        Column(
                            modifier = Modifier
                                .verticalScroll(rememberScrollState())
                                .padding(MyukoTheme.paddings.huge),
                            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                        ) {
                            // key(notice.id) ties each card's composition state to its notice, so
                            // inserting or removing items does not shift that state onto a
                            // neighbouring card.
                            messages.forEach { notice ->
                                key(notice.id) {
                                    ReplyCard(
                                        notice = notice,
                                        liked = notice.payload.replyComment?.isLiked == true,
                                        onCommentClick = { onCommentClick(notice) },
                                        onVideoClick = { onVideoClick(notice) },
                                        onReplyClick = { onReplyClick(notice) },
                                        onLikeClick = { onLikeClick(notice) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Declared after the Column in the same Box, so it is drawn on top at the top centre.
            // overlay = true is passed to the widget along with the stale flag.
            StaleContentBar(
                stale = stale,
                onRefresh = onRefreshStale,
                modifier = Modifier.align(Alignment.TopCenter),
                overlay = true,
            )
        }
    }

    // 回复输入弹框
    if (replyingTo != null) {
        // The sheet sits outside the Column and stays open until the view model clears replyingTo,
        // whether by dismiss or by submit.
        ReplyInputSheet(
            notice = replyingTo,
            onDismiss = onReplyDismiss,
            onReplySubmit = onReplySubmit,
        )
    }
}

@Composable
private fun ReplyCard(
    notice: Notice<NoticePayload.Reply>,
    liked: Boolean,
    onCommentClick: () -> Unit,
    onVideoClick: () -> Unit,
    onReplyClick: () -> Unit,
    onLikeClick: () -> Unit,
) {
    val payload = notice.payload
    // A notice with no actors renders nothing at all, with no placeholder, so it silently drops
    // out of the list.
    val actor = payload.actors.firstOrNull() ?: return
    val replyComment = payload.replyComment
    // A missing reply is treated like a deleted one. For example, replyComment == null gives
    // replyDeleted = true: the body shows the deleted message in the muted colour, and the reply
    // and like buttons are hidden.
    val replyDeleted = replyComment == null || replyComment.isDeleted

    MessageCard(
        avatar = {
            InteractionAvatar(
                avatarUrl = actor.avatar,
                frameUrl = actor.avatarFrame,
            )
        },
        thumbnail = {
            VideoCoverThumbnail(
                coverUrl = payload.video.cover,
                available = payload.video.isAvailable,
                onClick = onVideoClick,
            )
        },
    ) {
        // Tapping anywhere in the name, body or quote column opens the comment. The indication
        // comes from LocalFocusRingOnlyIndication rather than a ripple, and the interactionSource
        // is left null.
        Column(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onCommentClick,
            ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        ) {
            ActorNameRow(name = actor.name, isVip = actor.isVip)
            SingleText(
                text = replyBodyText(replyComment?.text, replyDeleted),
                style = MyukoTheme.typography.bodyMedium,
                color = if (replyDeleted) {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                } else {
                    MyukoTheme.colorScheme.textAndIconColorPrimary
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The quote of the user's own comment has its own deleted flag, independent of whether
            // the reply to it was deleted.
            OriginalCommentQuote(
                text = payload.myComment.text,
                deleted = payload.myComment.isDeleted,
            )
        }

        // Both this link and the cover thumbnail call onVideoClick. isAvailable is passed to each,
        // so each component handles an unavailable video itself.
        VideoSourceLink(
            videoTitle = payload.video.title,
            episodeLabel = payload.video.episodeLabel,
            available = payload.video.isAvailable,
            onClick = onVideoClick,
        )

        // A deleted reply offers no reply or like actions
        if (!replyDeleted) {
            Row(horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)) {
                ActionPillButton(
                    icon = AppIcons.Reply,
                    label = "回复",
                    onClick = onReplyClick,
                )
                // The single liked flag drives the icon, the label and the selected look together,
                // so they cannot disagree.
                ActionPillButton(
                    icon = if (liked) AppIcons.PlayLikeClicked else AppIcons.PlayLikeNormal,
                    label = likeActionLabel(liked),
                    selected = liked,
                    onClick = onLikeClick,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReplyInputSheet(
    notice: Notice<NoticePayload.Reply>,
    onDismiss: () -> Unit,
    onReplySubmit: (String) -> Unit,
) {
    // Same early return as ReplyCard: with no actor, no sheet appears, but replyingTo stays set in
    // the view model.
    val actor = notice.payload.actors.firstOrNull() ?: return
    // The draft is keyed on notice.id. Opening the sheet for a different notice starts from an
    // empty string, while recompositions for the same notice keep the typed text.
    var text by remember(notice.id) { mutableStateOf("") }
    // skipPartiallyExpanded makes the sheet open fully expanded. Swiping it away or tapping the
    // scrim calls onDismiss, just as the cancel button does.
    MyukoModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Navigation-bar and IME padding keep the field and the buttons above the system bar and
        // the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MyukoTheme.paddings.huge)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
        ) {
            SingleText(
                text = "回复 ${actor.name}",
                style = MyukoTheme.typography.bodyLarge,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary
            )
            // The field starts three lines tall, grows to six, and then scrolls inside itself.
            OutlinedTextField(
                modifier = Modifier.fillMaxWidth(),
                value = text, onValueChange = { text = it },
                placeholder = { SingleText("写下你的回复") },
                maxLines = 6,
                minLines = 3,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = onDismiss) { SingleText("取消") }
                // Enabled only when the text contains a non-whitespace character. The raw text,
                // including any surrounding whitespace, is passed on, and the draft is not cleared
                // here.
                Button(
                    onClick = { onReplySubmit(text) },
                    enabled = text.isNotBlank(),
                ) { SingleText("回复") }
            }
        }
    }
}

/**
 * Pure mapping from the liked flag to the like button's label, shared by every card.
 */
fun likeActionLabel(liked: Boolean): String = if (liked) "已赞" else "点赞"

/**
 * The body shows the reply prefix only for text that is present and not deleted. For example,
 * ("ok", false) gives the prefix plus "ok", while (null, false) or ("ok", true) both give the
 * deleted message.
 */
fun replyBodyText(text: String?, deleted: Boolean): String =
    if (!deleted && text != null) "回复：${text}" else "该评论已删除"
