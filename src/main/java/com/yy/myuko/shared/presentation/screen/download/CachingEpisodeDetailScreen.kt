/*
 * Shows the list of episodes that are still being cached, with edit-mode deletion, retry and
 * membership-exchange prompts, and a setting for how many items cache at once. The public screen
 * reads state from its view model and turns one-shot side effects into local dialog and sheet
 * flags. It passes everything to a stateless content composable that sends user input back as
 * actions. The row and header-entry helpers below only render what they are given and forward
 * clicks through the same action callback.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.icons.outlined.CloudDownload
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.EditableListBottomBar
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.EpisodeDetailScaffold
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListItem
import com.yy.myuko.shared.presentation.widget.HorizontalMediaThumbnail
import com.yy.myuko.shared.presentation.widget.ICheckbox
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/**
 * 正在缓存剧集详情页
 *
 * 标题栏右侧为"编辑/取消"按钮，编辑模式下底部显示删除操作栏。
 */
@Composable
fun CachingEpisodeDetailScreen(
    onBack: () -> Unit,
    onNavigateToPlayer: (videoId: String, episodeNum: Int) -> Unit = { _, _ -> },
    onPartSelected: (Long) -> Unit = {},
    onExchangeClose: () -> Unit = {},
    model: CachingEpisodeDetailViewModel = viewModel { CachingEpisodeDetailViewModel() },
) {
    // Every change to the model's state recomposes the whole screen, including the derived
    // concurrency note passed below.
    val state by model.stateCollectAsStateWithLifecycle()
    // The delete and retry dialog flags use plain remember, so they reset on configuration change.
    // The exchange-sheet flags below use rememberSaveable, so they survive it.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // A non-null part id both shows the retry dialog and records which part to retry, so no
    // separate visibility flag is needed.
    val retryPartId = remember { mutableStateOf<Long?>(null) }
    val toaster = LocalToaster.current
    val isExchangeSheetVisible = rememberSaveable { mutableStateOf(false) }
    val preferredExchangeLevelId = rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on the model, so collection restarts only if a different view model instance is
    // supplied. Effects arrive while this composable stays in composition.
    LaunchedEffect(model) {
        model.sideEffects.collect { effect ->
            when (effect) {
                is CachingEpisodeDetailEffect.ShowMessage -> toaster.show(effect.message)
                is CachingEpisodeDetailEffect.DownloadConcurrencyHint -> toaster.show(effect.text)
                is CachingEpisodeDetailEffect.DownloadConcurrencySelected -> toaster.show(effect.text)
                is CachingEpisodeDetailEffect.NavigateToPlayer -> onNavigateToPlayer(effect.videoId, effect.episodeNum)
                is CachingEpisodeDetailEffect.ShowDeleteConfirmDialog -> showDeleteDialog.value = true
                is CachingEpisodeDetailEffect.ShowRetryConfirmDialog -> retryPartId.value = effect.partId
                is CachingEpisodeDetailEffect.ShowVipExchange -> {
                    // The preferred level is written in the same handler as the visibility flag,
                    // so the sheet opens already holding that level rather than a stale one.
                    preferredExchangeLevelId.value = effect.preferredLevelId
                    isExchangeSheetVisible.value = true
                }
            }
        }
    }

    // The content and the exchange sheet share one full-size box. The concurrency sheet and both
    // dialogs are emitted after it, outside the box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CachingEpisodeDetailScreenContent(
            state = state,
            onAction = model::dispatchAction,
            onBack = onBack,
            downloadConcurrencyNote = downloadConcurrencyRowNote(state.downloadConcurrency),
            onDownloadConcurrencyClick = model::onDownloadConcurrencyClick
        )
        // Both dismissal paths clear visibility and the preferred level before notifying the
        // model, so the next ShowVipExchange starts clean. onClose goes straight to the caller and
        // leaves the local flags untouched.
        ExchangeBottomSheet(
            visible = isExchangeSheetVisible.value,
            preferredLevelId = preferredExchangeLevelId.value,
            onVipDismiss = {
                isExchangeSheetVisible.value = false
                preferredExchangeLevelId.value = null
                model.onVipExchangeDismissed()
            },
            onMembershipExchanged = {
                isExchangeSheetVisible.value = false
                preferredExchangeLevelId.value = null
                model.onMembershipExchanged()
            },
            onClose = onExchangeClose,
            skipPartiallyExpanded = true
        )
    }
    (state.downloadConcurrency as? DownloadConcurrencyUi.Ready)
        ?.takeIf { state.isDownloadConcurrencySheetVisible }
        ?.let { ui ->
            DownloadConcurrencySheet(
                rights = ui.rights,
                onDismiss = model::dismissDownloadConcurrencySheet,
                onOptionClick = model::onDownloadConcurrencyOptionClick
            )
        }
    // Cancelling only hides the dialog. Confirming hides it first and then dispatches
    // ConfirmDelete, so the model alone decides what is deleted from its own selection.
    ConfirmDialog(
        visible = showDeleteDialog.value,
        message = "确定要删除选中的缓存吗？\n删除后需重新缓存。",
        onDismiss = { showDeleteDialog.value = false },
        onConfirm = {
            showDeleteDialog.value = false
            model.dispatchAction(CachingEpisodeDetailAction.ConfirmDelete)
        }
    )
    // On confirm the part id is read before it is cleared. For example, an effect carrying part 42
    // shows the dialog, and confirm dispatches ConfirmRetry(42) and then sets the id to null,
    // which hides the dialog. Cancel clears it without dispatching anything.
    DownloadRetryChargeConfirmDialog(
        visible = retryPartId.value != null,
        onCancel = { retryPartId.value = null },
        onConfirm = {
            retryPartId.value?.let { partId ->
                model.dispatchAction(CachingEpisodeDetailAction.ConfirmRetry(partId))
            }
            retryPartId.value = null
        }
    )
}

/**
 * Holds no state of its own, and all input leaves through onAction or onDownloadConcurrencyClick.
 * The concurrency note and click handler have defaults, so callers can omit them.
 */
@Composable
internal fun CachingEpisodeDetailScreenContent(
    state: CachingEpisodeDetailState,
    onAction: (CachingEpisodeDetailAction) -> Unit,
    onBack: () -> Unit,
    downloadConcurrencyNote: String? = null,
    onDownloadConcurrencyClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    EpisodeDetailScaffold(
        modifier = modifier,
        header = {
            NavBar(
                title = "正在缓存",
                onBack = onBack,
                rightContent = {
                    if (state.isDeleting) {
                        // While a delete is running, a plain non-clickable label replaces the edit
                        // toggle, so edit mode cannot be switched mid-delete. With no episodes,
                        // nothing is shown at all.
                        SingleText(
                            text = "删除中…",
                            style = MyukoTheme.typography.bodyMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorSecondary
                        )
                    } else if (state.episodes.isNotEmpty()) {
                        // The label and the dispatched action both depend on isEditing, so the
                        // text always names the action the tap will send.
                        val editLabel = if (state.isEditing) "取消" else "编辑"
                        SingleText(
                            text = editLabel,
                            style = MyukoTheme.typography.bodyMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorBrand,
                            modifier = Modifier.clickable(
                                indication = LocalFocusRingOnlyIndication.current,
                                interactionSource = null,
                                onClick = {
                                    onAction(
                                        if (state.isEditing) CachingEpisodeDetailAction.ExitEditMode
                                        else CachingEpisodeDetailAction.EnterEditMode
                                    )
                                }
                            )
                        )
                    }
                }
            )
        },
        columnHeader = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The bulk action appears only when state supplies one. A tap sends the generic
                // BulkActionClicked, leaving its meaning to the model.
                state.bulkAction?.let { action ->
                    SingleText(
                        text = action.label,
                        style = MyukoTheme.typography.bodySmall,
                        color = MyukoTheme.colorScheme.textAndIconColorBrand,
                        modifier = Modifier
                            .clickable(
                                indication = LocalFocusRingOnlyIndication.current,
                                interactionSource = null,
                                onClick = {
                                    onAction(CachingEpisodeDetailAction.BulkActionClicked)
                                }
                            )
                           .padding(vertical = MyukoTheme.paddings.small, )
                    )
                }
                // The concurrency entry is controlled only by the hidden flag, independent of
                // loading, empty or edit state.
                if (!state.isDownloadConcurrencyHidden) {
                    DownloadConcurrencyHeaderEntry(
                        note = downloadConcurrencyNote,
                        onClick = onDownloadConcurrencyClick
                    )
                }
            }
        },
        content = {
            val isLoadingShown = rememberPageLoadingShown(state.isLoading)
            when {
                // Loading is checked first, so the spinner wins over both the empty placeholder
                // and the list. The flag comes from rememberPageLoadingShown instead of reading
                // isLoading directly.
                isLoadingShown -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        PageLoadingIndicator()
                    }
                }
                // The placeholder is reached only when loading is not shown. The list branch then
                // covers every other case.
                state.isEmpty -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyPlaceholder(
                            icon = Icons.Outlined.CloudDownload,
                            text = "暂无正在缓存的视频"
                        )
                    }
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Items are keyed by partId, so LazyColumn needs part ids to be unique in
                        // episodes. Selection is a membership test against selectedEpisodeIds for
                        // each row.
                        items(
                            items = state.episodes,
                            key = { it.partId }
                        ) { ui ->
                            CachingEpisodeRow(
                                ui = ui,
                                isEditing = state.isEditing,
                                isSelected = ui.partId in state.selectedEpisodeIds,
                                onAction = onAction
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (state.isEditing) {
                // Shown only in edit mode. The count is the size of the selected-id set, and
                // delete goes through RequestDelete, so the confirm dialog is raised by a model
                // effect, not here.
                EditableListBottomBar(
                    isAllSelected = state.isAllSelected,
                    hasSelection = state.hasSelection,
                    selectionCount = state.selectedEpisodeIds.size,
                    onToggleSelectAll = { onAction(CachingEpisodeDetailAction.ToggleSelectAll) },
                    onDeleteClick = { onAction(CachingEpisodeDetailAction.RequestDelete) },
                    deleteText = "删除",
                    deleteAllText = "全部删除",
                )
            } else {
                    // Outside edit mode the footer appears only when storage text is non-null.
                    // Otherwise the bottom bar area is left empty.
                    state.storageFooterText?.let { text ->
                        CacheStorageFooter(text = text)
                    }
            }
        }
    )
}

// ─── 子组件 ────────────────────────────────────────────────────────────────────

@Composable
private fun CachingEpisodeRow(
    ui: CachingEpisodeUi,
    isEditing: Boolean,
    isSelected: Boolean,
    onAction: (CachingEpisodeDetailAction) -> Unit,
) {
    // A row tap means different things per mode, and only outside edit mode does it reach
    // EpisodeClicked.
    HorizontalMediaListItem(
        onClick = {
            if (isEditing) {
                // Uses the same action as the checkbox, so tapping the row or the box toggles
                // selection identically.
                onAction(CachingEpisodeDetailAction.ToggleEpisodeSelection(ui.partId))
            } else {
                onAction(CachingEpisodeDetailAction.EpisodeClicked(ui.partId))
            }
        },
        leading = {
            // 编辑模式：选择框
            if (isEditing) {
                // Emitted only in edit mode, so the leading slot is empty and the thumbnail starts
                // at the row edge otherwise.
                ICheckbox(
                    checked = isSelected,
                    onCheckedChange = { onAction(CachingEpisodeDetailAction.ToggleEpisodeSelection(ui.partId)) },
                    modifier = Modifier
                        .padding(end = MyukoTheme.paddings.medium)
                        .size(16.dp)
                )
            }
        },
        content = {
            // 封面
            HorizontalMediaThumbnail(
                coverModel = ui.coverUrl,
                coverName = ui.videoName,
                badgeText = ui.qualityBadgeText,
            )

            // 右侧文字区
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The middle ellipsis keeps both the start and the end of a long video name
                // visible.
                SingleText(
                    text = ui.videoName,
                    style = MyukoTheme.typography.bodyMedium.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    ),
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    overflow = androidx.compose.ui.text.style.TextOverflow.MiddleEllipsis,
                )
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraSmall))
                // Episode name and status are joined with a middle dot. The line turns to the
                // error colour only when isFailure is set.
                SingleText(
                    text = "${ui.episodeName} · ${ui.statusText}",
                    style = MyukoTheme.typography.bodySmall,
                    color = if (ui.isFailure) MyukoTheme.colorScheme.errorColor
                    else MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraSmall))
                // The lambda form reads progress at draw time. The value is expected as a fraction
                // from 0f to 1f.
                LinearProgressIndicator(
                    progress = { ui.progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MyukoTheme.colorScheme.brandColor,
                    trackColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
                )
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraSmall))
                // With size "120MB" and speed "2MB/s" this yields "120MB · 2MB/s". An empty speed
                // string yields just "120MB", avoiding a dangling separator.
                val progressText = // 进度 + 速度（速度文案为空时只显示大小）
                    if (ui.downloadSpeedText.isNotEmpty()) "${ui.fileSizeText} · ${ui.downloadSpeedText}"
                    else ui.fileSizeText
                SingleText(
                    text = progressText,
                    style = MyukoTheme.typography.bodySmall,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            }
        }
    )
}

/**
 * The whole row is one click target that calls the supplied handler. It holds no state and knows
 * nothing of the concurrency options.
 */
@Composable
private fun DownloadConcurrencyHeaderEntry(
    note: String?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                indication = LocalFocusRingOnlyIndication.current,
                interactionSource = null,
                onClick = onClick
            )
            .padding(vertical = MyukoTheme.paddings.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SingleText(
            text = "同时缓存数量",
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
        // The weighted spacer takes all free width, pushing the note and arrow to the trailing
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        // When the note is null, both its text and the small gap are skipped, leaving only the
        // label and arrow.
        note?.let {
            SingleText(
                text = it,
                style = MyukoTheme.typography.bodyMedium,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary
            )
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
        }
        // The arrow has no content description, so the row's text alone describes it to
        // accessibility services.
        Icon(
            imageVector = AppIcons.ArrowRightSmall,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MyukoTheme.colorScheme.textAndIconColorAverage
        )
    }
}
