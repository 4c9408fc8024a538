/*
 * Renders the current user's comments from MyCommentsViewModel state as a nav bar over one body
 * area that shows a loader, an error with retry, an empty placeholder or the comment list. Each
 * resume calls onAppForeground on the view model, and each ShowMessage effect becomes a toast. The
 * loader and error states apply only while no comments are held, so comments already on screen
 * stay visible during a reload or after a failed one.
 */
package com.yy.myuko.shared.presentation.screen.mycomment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/** 「我的评论」：自己发过的评论，按视频标题、内容与时间列出。 */
@Composable
fun MyCommentsScreen(onBack: () -> Unit) {
    // Scoped to the enclosing ViewModelStoreOwner, so the same instance and its loaded comments
    // survive recomposition; the factory lambda runs only when no instance exists yet.
    val viewModel: MyCommentsViewModel = viewModel { MyCommentsViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // Sends effects to the toaster from LocalToaster; the when has one branch per MyCommentsEffect
    // type.
    viewModel.collectSideEffects { effect ->
        when (effect) {
            is MyCommentsEffect.ShowMessage -> toaster.show(effect.message)
        }
    }
    // Keyed on the view model, so it runs again on every resume, including the first, and does
    // nothing on pause.
    LifecycleResumeEffect(viewModel) {
        viewModel.onAppForeground()
        onPauseOrDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
    ) {
        NavBar(title = "我的评论", onBack = onBack)
        // Loading counts only while the list is empty; with 5 comments held and isLoading true,
        // this passes false and the list stays.
        val loadingShown = rememberPageLoadingShown(loading = state.isLoading && state.comments.isEmpty())
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The first matching branch wins, so an error while comments are held falls through to
            // the list instead of hiding it.
            when {
                loadingShown -> PageLoadingIndicator()
                state.comments.isEmpty() && state.errorMessage != null -> StatusPlaceholder(
                    state = StatusState.Error(onRetry = viewModel::retry, message = state.errorMessage),
                )
                state.comments.isEmpty() -> StatusPlaceholder(
                    state = StatusState.Empty(icon = AppIcons.EmptyItem2, title = "暂无评论"),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Comment ids are the lazy keys, so they must be unique within the list; a
                    // duplicate id makes LazyColumn throw.
                    items(state.comments, key = { it.id }) { comment -> MyCommentItem(comment) }
                }
            }
        }
    }
}

/**
 * Shows the comment text, then the video title only when it is non-empty, then one line joining
 * dateText and likeCountText with a middle dot.
 */
@Composable
private fun MyCommentItem(comment: Comment) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        Text(
            text = comment.comment,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium,
        )
        if (comment.videoTitle.isNotEmpty()) {
            SingleText(
                text = comment.videoTitle,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.labelLarge,
            )
        }
        SingleText(
            text = "${comment.dateText} · ${comment.likeCountText}",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelMedium,
        )
    }
}
