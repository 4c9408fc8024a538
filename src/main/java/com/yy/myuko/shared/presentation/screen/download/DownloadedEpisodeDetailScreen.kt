/*
 * Builds the downloaded-episode detail screen in two layers. The stateful entry point creates the
 * view model keyed by the video id string, asks it to load, and turns its side effects into
 * navigation, toasts or the delete dialog. The stateless content draws the header, then a spinner,
 * placeholder or episode list, then the bottom bar, all from state. Every user input becomes a
 * DownloadedEpisodeDetailAction passed to dispatchAction. The delete dialog's visibility stays in
 * local UI state, and only its confirm reaches the model.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.icons.outlined.CloudDownload
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.EditableListBottomBar
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.EpisodeDetailScaffold
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListItem
import com.yy.myuko.shared.presentation.widget.HorizontalMediaThumbnail
import com.yy.myuko.shared.presentation.widget.ICheckbox
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * 已下载剧集详情：一个视频已缓存完成的各集，点一集离线播放；编辑模式下可多选删除，
 * 底部入口去选集页继续缓存。
 */
@Composable
fun DownloadedEpisodeDetailScreen(
    videoId: String,
    onBack: () -> Unit,
    onPlayEpisode: (videoId: String, episodeNum: Int) -> Unit,
    onDownloadMore: () -> Unit,
) {
    // A non-numeric id gives null: the model is still created, but no LoadData is dispatched.
    val seedVideoId = videoId.toLongOrNull()
    // The key includes the raw id string, so each video gets its own model instance, and coming
    // back to the same id reuses it.
    val model: DownloadedEpisodeDetailViewModel = viewModel(key = "downloadedEpisodeDetail:$videoId") {
        DownloadedEpisodeDetailViewModel(seedVideoId = seedVideoId)
    }
    val state by model.stateCollectAsStateWithLifecycle()
    // Plain remember, not a saved state, so an open dialog is forgotten if this composable leaves
    // composition or the activity is recreated.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val toaster = LocalToaster.current

    // Dispatches LoadData on first composition, and again whenever the model or the parsed id
    // changes.
    LaunchedEffect(model, seedVideoId) {
        seedVideoId?.let { model.dispatchAction(DownloadedEpisodeDetailAction.LoadData(it)) }
    }
    // Keyed on the model, so collection restarts only when the model instance changes.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is DownloadedEpisodeDetailEffect.NavigateToPlayer -> onPlayEpisode(effect.videoId.toString(), effect.episodeNum)
                DownloadedEpisodeDetailEffect.NavigateToDownloadSelect -> onDownloadMore()
                is DownloadedEpisodeDetailEffect.ShowMessage -> toaster.show(effect.message)
                // Only opens the dialog; the delete waits for the user's confirm below.
                DownloadedEpisodeDetailEffect.ShowDeleteConfirmDialog -> showDeleteDialog.value = true
            }
        }
    }

    // The content gets dispatchAction directly, so every action it raises reaches the model
    // unchanged.
    DownloadedEpisodeDetailScreenContent(state = state, onAction = model::dispatchAction, onBack = onBack)
    // The dialog closes before ConfirmDelete is dispatched, so it never stays open while the
    // delete runs.
    ConfirmDialog(
        visible = showDeleteDialog.value,
        message = "确定要删除选中的缓存吗？\n删除后需重新缓存。",
        onDismiss = { showDeleteDialog.value = false },
        onConfirm = {
            showDeleteDialog.value = false
            model.dispatchAction(DownloadedEpisodeDetailAction.ConfirmDelete)
        },
    )
}

/** 无状态主体：全部来自 state 与回调。 */
@Composable
internal fun DownloadedEpisodeDetailScreenContent(
    state: DownloadedEpisodeDetailState,
    onAction: (DownloadedEpisodeDetailAction) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EpisodeDetailScaffold(
        modifier = modifier,
        header = {
            NavBar(
                title = state.videoTitle,
                onBack = onBack,
                rightContent = {
                    if (state.isDeleting) {
                        // While a delete runs, a plain label replaces the edit toggle, so edit
                        // mode cannot be switched mid-delete.
                        SingleText(
                            text = "删除中…",
                            style = MyukoTheme.typography.bodyMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        )
                    } else if (state.episodes.isNotEmpty()) {
                        // The toggle appears only when there are episodes. With an empty list and
                        // no delete running, the right side stays blank.
                        SingleText(
                            text = if (state.isEditing) "取消" else "编辑",
                            style = MyukoTheme.typography.bodyMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorBrand,
                            modifier = Modifier.clickable(
                                indication = LocalFocusRingOnlyIndication.current,
                                interactionSource = null,
                                onClick = {
                                    onAction(
                                        if (state.isEditing) DownloadedEpisodeDetailAction.ExitEditMode
                                        else DownloadedEpisodeDetailAction.EnterEditMode,
                                    )
                                },
                            ),
                        )
                    }
                },
            )
        },
        content = {
            when {
                // The spinner shows only while loading with nothing to show yet, so a reload over
                // existing episodes keeps the list on screen.
                state.isLoading && state.episodes.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
                    }
                }
                // Checked after the loading case, so while loading with no episodes the spinner
                // takes precedence over the empty placeholder.
                state.isEmpty -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        EmptyPlaceholder(icon = Icons.Outlined.CloudDownload, text = "暂无已缓存的剧集")
                    }
                }
                else -> {
                    // Modifier.weight works here because the content slot runs in a row or column
                    // scope, and it lets the list take the space the other parts leave.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Items are keyed by partId so that each row's state follows its episode.
                        // partIds must be unique in the list, since LazyColumn throws on duplicate
                        // keys.
                        items(items = state.episodes, key = { it.partId }) { ui ->
                            DownloadedEpisodeRow(
                                ui = ui,
                                isEditing = state.isEditing,
                                isSelected = ui.partId in state.selectedEpisodeIds,
                                onAction = onAction,
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (state.isEditing) {
                // selectionCount is the raw size of selectedEpisodeIds.
                EditableListBottomBar(
                    isAllSelected = state.isAllSelected,
                    hasSelection = state.hasSelection,
                    selectionCount = state.selectedEpisodeIds.size,
                    onToggleSelectAll = { onAction(DownloadedEpisodeDetailAction.ToggleSelectAll) },
                    onDeleteClick = { onAction(DownloadedEpisodeDetailAction.RequestDelete) },
                    deleteText = "删除",
                    deleteAllText = "全部删除",
                )
            } else if (!state.isLoading) {
                // The download-more link is hidden both while loading and in edit mode.
                SingleText(
                    text = "缓存更多剧集",
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.textAndIconColorBrand,
                    modifier = Modifier
                        .clickable { onAction(DownloadedEpisodeDetailAction.NavigateToDownloadSelect) }
                        .padding(MyukoTheme.paddings.large),
                )
            }
        },
    )
}

/**
 * Draws one episode row: a checkbox in edit mode, a thumbnail with an optional quality badge, the
 * episode name, and a metadata line.
 */
@Composable
private fun DownloadedEpisodeRow(
    ui: DownloadedEpisodeUi,
    isEditing: Boolean,
    isSelected: Boolean,
    onAction: (DownloadedEpisodeDetailAction) -> Unit,
) {
    // In edit mode a row tap toggles selection; otherwise it plays the episode offline.
    HorizontalMediaListItem(
        onClick = {
            if (isEditing) {
                // The checkbox below sends this same toggle action.
                onAction(DownloadedEpisodeDetailAction.ToggleEpisodeSelection(ui.partId))
            } else {
                // Every field of PlayEpisode comes from this row's DownloadedEpisodeUi, not from
                // screen state.
                onAction(
                    DownloadedEpisodeDetailAction.PlayEpisode(
                        partId = ui.partId,
                        videoId = ui.videoId,
                        episodeNum = ui.episodeNum,
                        playerCode = ui.playerCode,
                        quality = ui.quality,
                    ),
                )
            }
        },
        leading = {
            if (isEditing) {
                // The checked value is isSelected, which the caller computes from
                // selectedEpisodeIds.
                ICheckbox(
                    checked = isSelected,
                    onCheckedChange = { onAction(DownloadedEpisodeDetailAction.ToggleEpisodeSelection(ui.partId)) },
                    modifier = Modifier.padding(end = MyukoTheme.paddings.medium).size(16.dp),
                )
            }
        },
        content = {
            HorizontalMediaThumbnail(
                coverModel = ui.coverUrl,
                coverName = ui.episodeName,
                badgeText = ui.qualityBadgeText.takeIf { it.isNotEmpty() },
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleText(
                    text = ui.episodeName,
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                )
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraSmall))
                // Empty parts are dropped before joining, so missing fields leave no stray
                // separators. Example: a size of "1.2 MB" with the other three parts empty shows
                // just "1.2 MB".
                SingleText(
                    text = listOf(ui.fileSizeText, ui.watchStatusText, ui.incompleteText, ui.incompleteDurationText)
                        .filter { it.isNotEmpty() }
                        .joinToString(" · "),
                    style = MyukoTheme.typography.bodySmall,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            }
        },
    )
}
