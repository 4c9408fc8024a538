/*
 * Builds the "received likes" notification page. LikeScreen gets a LikeViewModel, collects its
 * state with lifecycle awareness and passes app-foreground events to it. It turns the view model's
 * one-shot side effects into the toComment and toVideo navigation callbacks. LikeScreenContent is
 * stateless and uses noticePageBody to pick a loading, error, empty or list body; each notice in
 * the list becomes a LikeCard, whose actor label comes from formatLikeActorSummary. Card clicks go
 * to the view model's handlers, and this file navigates only from the OpenComment and OpenVideo
 * effects.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.domain.notification.model.Actor
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.presentation.common.OnAppForeground
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.screen.interaction.component.ActorNameRow
import com.yy.myuko.shared.presentation.screen.interaction.component.InteractionAvatar
import com.yy.myuko.shared.presentation.screen.interaction.component.InteractionAvatarGroup
import com.yy.myuko.shared.presentation.screen.interaction.component.MessageCard
import com.yy.myuko.shared.presentation.screen.interaction.component.OriginalCommentQuote
import com.yy.myuko.shared.presentation.screen.interaction.component.VideoCoverThumbnail
import com.yy.myuko.shared.presentation.screen.interaction.component.VideoSourceLink
import com.yy.myuko.shared.presentation.screen.notification.NoticePageBody
import com.yy.myuko.shared.presentation.screen.notification.noticePageBody
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

@Composable
fun LikeScreen(
    onBack: () -> Unit,
    toComment: (commentId: String, videoId: String) -> Unit,
    toVideo: (videoId: String) -> Unit
) {
    // The viewModel factory lambda runs only when the current ViewModelStoreOwner has no
    // LikeViewModel yet, so the instance survives recomposition.
    val viewModel: LikeViewModel = viewModel { LikeViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()

    OnAppForeground(viewModel::onAppForeground)

    // Keyed on the view model, so the effect collector starts once per instance and is cancelled
    // when the screen leaves composition; collecting outside an effect would resubscribe on every
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect { effect ->
            when (effect) {
                is LikeEffect.OpenComment -> toComment(effect.commentId, effect.videoId)
                is LikeEffect.OpenVideo -> toVideo(effect.videoId)
            }
        }
    }

    LikeScreenContent(
        messages = state.messages,
        isLoading = state.isLoading,
        errorMessage = state.errorMessage,
        onBack = onBack,
        onCommentClick = viewModel::onCommentClick,
        onVideoClick = viewModel::onVideoClick,
        onRetry = viewModel::retry
    )
}

/**
 * Takes only plain values and callbacks, so it can be called without a view model; isLoading,
 * errorMessage and onRetry have defaults.
 */
@Composable
fun LikeScreenContent(
    messages: List<Notice<NoticePayload.Like>>,
    onBack: () -> Unit,
    onCommentClick: (Notice<NoticePayload.Like>) -> Unit,
    onVideoClick: (Notice<NoticePayload.Like>) -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "收到的赞",
            onBack = onBack
        )
        val showPageLoading = rememberPageLoadingShown(isLoading)
        // The Loading branch is chosen while either isLoading or showPageLoading is true. The
        // spinner below is drawn only when showPageLoading is true, so while only isLoading is
        // true the page is an empty centred Box.
        when (noticePageBody(showLoading = isLoading || showPageLoading, errorMessage = errorMessage, isEmpty = messages.isEmpty())) {
            NoticePageBody.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (showPageLoading) PageLoadingIndicator()
            }
            NoticePageBody.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                StatusPlaceholder(StatusState.Error(onRetry = onRetry, message = errorMessage))
            }
            // Spacer weights of 1 and 2 split the leftover height, placing the placeholder about a
            // third of the way down below the NavBar.
            NoticePageBody.Empty -> {
                Spacer(Modifier.weight(1f))
                EmptyPlaceholder(
                    AppIcons.EmptyItem2,
                    Modifier.align(Alignment.CenterHorizontally),
                    "这里空空如也～"
                )
                Spacer(Modifier.weight(2f))
            }
            NoticePageBody.List -> {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(MyukoTheme.paddings.huge),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                    horizontalAlignment = Alignment.Start
                ) {
                    messages.forEach {
                        // Keying by notice id ties each card's composition to its notice, so
                        // inserting or removing notices does not shift remembered state onto a
                        // different card.
                        key(it.id) {
                            LikeCard(
                                notice = it,
                                onClick = { onCommentClick(it) },
                                onVideoClick = { onVideoClick(it) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LikeCard(
    notice: Notice<NoticePayload.Like>,
    onClick: () -> Unit,
    onVideoClick: () -> Unit
) {
    val payload = notice.payload
    // A notice with an empty actors list returns early and draws nothing, which leaves only the
    // list's spacing for it.
    val firstActor = payload.actors.firstOrNull() ?: return
    val dateText = notice.createdAt.toRelativeDateText()

    MessageCard(
        avatar = {
            if (payload.totalActors >= 2) {
                // totalActors can be 2 or more while actors holds a single entry; getOrNull then
                // gives null and a null first avatar URL is passed. The second actor's avatar goes
                // first and the first actor's goes second.
                val secondActor = payload.actors.getOrNull(1)
                InteractionAvatarGroup(
                    firstAvatarUrl = secondActor?.avatar,
                    secondAvatarUrl = firstActor.avatar
                )
            } else {
                val actor = firstActor
                InteractionAvatar(actor.avatar, actor.avatarFrame)
            }
        },
        preview = {
            VideoCoverThumbnail(payload.video.cover, payload.video.isAvailable, onVideoClick)
        }
    ) {
        // Decides the VIP badge: it shows only when a single person liked the comment, never for a
        // group summary.
        val isMultiple = payload.totalActors >= 2
        Column(
            modifier = Modifier.clickable(
                indication = LocalFocusRingOnlyIndication.current,
                interactionSource = null,
                onClick = onClick
            ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            horizontalAlignment = Alignment.Start
        ) {
            ActorNameRow(
                displayName = formatLikeActorSummary(payload.actors, payload.totalActors),
                isVip = !isMultiple && firstActor.isVip
            )
            // Two spaces separate the fixed label from the relative date, and the ellipsis trims
            // the text if it overflows one line.
            SingleText(
                text = "赞了你的评论  $dateText",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.labelMedium
            )
            OriginalCommentQuote(
                text = payload.myComment.text,
                isDeleted = payload.myComment.isDeleted
            )
        }

        VideoSourceLink(
            title = payload.video.title,
            episodeLabel = payload.video.episodeLabel,
            isAvailable = payload.video.isAvailable,
            onClick = onVideoClick
        )
    }
}

/**
 * Builds the name label from at most the first two actors whose trimmed name is not blank. Blank
 * names are skipped, so a later actor can take their place.
 */
internal fun formatLikeActorSummary(
    actors: List<Actor>,
    totalActors: Int
): String {
    val names = actors
        .asSequence()
        .mapNotNull { it.name.trim().takeIf(String::isNotEmpty) }
        .take(2)
        .toList()
    // When no actor has a usable name, an empty string is returned whatever totalActors says.
    if (names.isEmpty()) return ""
    // Raising total to at least names.size means an undercounted totalActors never produces a
    // count smaller than the names shown. For example, two names with totalActors 1 give total 2.
    val total = maxOf(totalActors, names.size)
    // Worked cases: names [A] with totalActors 0 gives total 1 and "A". Names [A] with totalActors
    // 3 gives "A等 3 人". Names [A, B] with totalActors 2 gives "A、B", and with totalActors 5 gives
    // "A、B等 5 人".
    return when {
        total <= 1 -> names.first()
        total > names.size -> "${names.joinToString("、")}等 $total 人"
        else -> names.joinToString("、")
    }
}
