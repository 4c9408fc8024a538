/*
 * Renders the profile-editing page and connects it to ProfileEditViewModel. The screen collects
 * state, turns one-shot side effects into toasts or back navigation, and reports a return to the
 * foreground as an action. The stateless content composable draws a nav bar with a save control.
 * Below it sits a loading, error or form body, chosen in that order, plus up to four modal bottom
 * sheets whose visibility comes entirely from state flags. Every gesture becomes a
 * ProfileEditAction sent through one onAction callback, so a sheet opens or closes only when the
 * view model flips its show flag. Sheet bodies share SheetHeader and PickerSheetWrapper, and the
 * picker sheets turn selected indices back into values before dispatching.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.yy.myuko.shared.presentation.screen.profileedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.maxLength
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.focus.localFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.core.ui.foundation.widgets.toast.localToaster
import com.yy.myuko.shared.domain.profile.model.PresetAvatar
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowDown
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.checkSmall
import com.yy.myuko.shared.presentation.res.icon.Edit
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SelectBottomSheetContent
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.UserAvatar
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/**
 * Stateful entry point. By default the view model comes from the Compose viewModel factory, so the
 * same instance is returned across recompositions. Only the state value and the callbacks are
 * handed on to ProfileEditScreenContent.
 */
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    viewModel: ProfileEditViewModel = androidx.lifecycle.viewmodel.compose.viewModel { ProfileEditViewModel() },
) {
    // Reading state through this delegate makes the composable recompose each time the collected
    // value changes.
    val state by viewModel.stateCollectAsStateWithLifecycle()
    // The toaster is read here because a composition local's current can only be read in
    // composable scope, not inside the LaunchedEffect coroutine below.
    val toaster = localToaster.current

    // 一次性事件收集（导航 + toast）
    LaunchedEffect(viewModel) {
        // collect suspends for as long as the effect runs. The effect is keyed on viewModel, so it
        // restarts only for a different instance, and it is cancelled when the screen leaves
        // composition. NavigateBack calls the same onBack the nav bar uses.
        viewModel.sideEffects.collect { effect ->
            when (effect) {
                is ProfileEditEffect.ShowMessage -> toaster.show(effect.message)
                is ProfileEditEffect.SaveSuccess -> onBack()
            }
        }
    }

    // ON_STOP 后的首次 ON_START 派发 AppForeground
    DisposableEffect(viewModel) {
        // The observer is attached to platformLifecycleOwner's lifecycle, not to a lifecycle owner
        // taken from the composition.
        val lifecycle = platformLifecycleOwner.lifecycle
        // Without this flag, the catch-up ON_START that addObserver delivers when the lifecycle is
        // already started would dispatch AppForeground as soon as the screen is first composed.
        // The flag is local to the effect, so it starts as false again whenever the effect
        // restarts.
        var wasInBackground = false
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    // Trace: ON_STOP sets the flag, and the next ON_START clears it and dispatches
                    // once. A further ON_START with no ON_STOP in between dispatches nothing.
                    Lifecycle.Event.ON_STOP -> wasInBackground = true
                    Lifecycle.Event.ON_START ->
                        if (wasInBackground) {
                            // Clearing the flag before dispatching makes each
                            // background-to-foreground round trip produce exactly one
                            // AppForeground.
                            wasInBackground = false
                            viewModel.dispatchAction(ProfileEditAction.AppForeground)
                        }
                    else -> Unit
                }
            }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops lifecycle events from reaching this view model
        // after the screen has left composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    ProfileEditScreenContent(
        state = state,
        onAction = viewModel::dispatchAction,
        onBack = onBack,
    )
}

/**
 * Stateless renderer: everything it shows comes from state, and every interaction goes out through
 * onAction as an Any-typed ProfileEditAction instance. The sheets are emitted after the outer
 * Column, not inside it, so their visibility does not depend on which body branch is showing.
 */
@Composable
fun ProfileEditScreenContent(
    state: ProfileEditState,
    onAction: (Any) -> Unit,
    onBack: () -> Unit,
) {
    // The nav bar stays on top in every state; only the area below it switches between loading,
    // error and form.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
    ) {
        // NavBar 上的保存按钮
        NavBar(
            title = "修改资料",
            onBack = onBack,
            rightContent = {
                // 未修改或保存中不可点；未修改时灰色
                val saveEnabled = state.isModified && !state.isSaving
                SingleText(
                    text = "保存",
                    modifier =
                        Modifier
                            .padding(end = MyukoTheme.paddings.huge)
                            .clickable(
                                interactionSource = null,
                                indication = localFocusRingOnlyIndication.current,
                                enabled = saveEnabled,
                                onClick = { onAction(ProfileEditAction.Save) },
                            ),
                    color =
                        if (state.isModified) {
                            // The colour follows isModified alone, so during a save the text keeps
                            // the brand colour while the click is disabled by saveEnabled.
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorDisabled
                        },
                    style = MyukoTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.Normal,
                    ),
                )
            },
        )

        // Branch order matters: loading wins over an error, and the form is shown only when
        // neither applies. An error still in state is therefore hidden while a reload is showing
        // the indicator.
        when {
            // This branch is taken when rememberPageLoadingShown returns true for the current
            // isLoading, not on isLoading itself.
            rememberPageLoadingShown(state.isLoading) -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    PageLoadingIndicator()
                }
            }

            // Retry sends ProfileEditAction.Retry back to the view model. The message shown is the
            // state's error value.
            state.error != null -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    StatusPlaceholder(
                        StatusState.Error(
                            onRetry = { onAction(ProfileEditAction.Retry) },
                            message = state.error,
                        ),
                    )
                }
            }

            else -> {
                // 页面主体
                Column(
                    modifier =
                        Modifier
                            .padding(horizontal = MyukoTheme.paddings.huge)
                            .padding(top = MyukoTheme.paddings.huge * 2),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.colossal),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 头像预览（点击弹出头像选择器）
                    AvatarSection(
                        avatarUrl = state.avatarUrl,
                        onClick = { onAction(ProfileEditAction.ShowAvatarSheet) },
                    )

                    // 资料列表（昵称 / 性别 / 生日 3 行）
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(MyukoTheme.shapes.mediumSmall)
                                .background(MyukoTheme.colorScheme.bgColorContainer),
                    ) {
                        // Cells only dispatch "show sheet" actions. The nickname row shows
                        // state.nickname as stored, while gender and birthday use display strings
                        // prepared in state.
                        ProfileCell(
                            title = "昵称",
                            value = state.nickname,
                            onClick = { onAction(ProfileEditAction.ShowNicknameSheet) },
                        )
                        // genderDisplay is also the text the gender sheet matches against its
                        // option labels, so both must use the same wording.
                        ProfileCell(
                            title = "性别",
                            value = state.genderDisplay,
                            onClick = { onAction(ProfileEditAction.ShowGenderSheet) },
                        )
                        // isLast removes the divider under the final row, so the rounded container
                        // ends without a line.
                        ProfileCell(
                            title = "生日",
                            value = state.birthdayDisplay,
                            isLast = true,
                            onClick = { onAction(ProfileEditAction.ShowBirthdaySheet) },
                        )
                    }
                }
            }
        }
    }

    // Dismissing only sends HideAvatarSheet; the sheet leaves composition once
    // state.showAvatarSheet turns false. The four flags are checked independently, so if state set
    // several at once, several sheets would be composed.
    if (state.showAvatarSheet) {
        // Only the top corners stay rounded: the medium shape with both bottom corners set to 0dp.
        // The same shape is rebuilt for each sheet.
        val bottomSheetShape = MyukoTheme.shapes.medium.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
        MyukoModalBottomSheet(
            onDismissRequest = { onAction(ProfileEditAction.HideAvatarSheet) },
            shape = bottomSheetShape,
            containerColor = MyukoTheme.colorScheme.bgColorPage,
            dragHandle = null,
        ) {
            // The avatar sheet receives both the current URL and the selected id so it can
            // preselect an item. Confirming sends AvatarSelected carrying both the id and the URL.
            AvatarSheetContent(
                presetAvatars = state.presetAvatars,
                avatarsLoading = state.isAvatarsLoading,
                currentAvatarUrl = state.avatarUrl,
                selectedAvatarId = state.selectedAvatarId,
                onSelect = { id, url -> onAction(ProfileEditAction.AvatarSelected(id, url)) },
                onDismiss = { onAction(ProfileEditAction.HideAvatarSheet) },
            )
        }
    }

    if (state.showNicknameSheet) {
        val bottomSheetShape = MyukoTheme.shapes.medium.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
        MyukoModalBottomSheet(
            onDismissRequest = { onAction(ProfileEditAction.HideNicknameSheet) },
            shape = bottomSheetShape,
            containerColor = MyukoTheme.colorScheme.bgColorPage,
            dragHandle = null,
        ) {
            // Confirming sends NicknameChanged and then HideNicknameSheet, so the new value is
            // dispatched before the sheet closes. Closing by any other route sends only the hide
            // action, and the edited text is dropped.
            NicknameSheetContent(
                nickname = state.nickname,
                onNicknameChange = {
                    onAction(ProfileEditAction.NicknameChanged(it))
                    onAction(ProfileEditAction.HideNicknameSheet)
                },
                onDismiss = { onAction(ProfileEditAction.HideNicknameSheet) },
            )
        }
    }

    if (state.showGenderSheet) {
        val bottomSheetShape = MyukoTheme.shapes.medium.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
        MyukoModalBottomSheet(
            onDismissRequest = { onAction(ProfileEditAction.HideGenderSheet) },
            shape = bottomSheetShape,
            containerColor = MyukoTheme.colorScheme.bgColorPage,
            dragHandle = null,
        ) {
            // 性别选择器：复用 SelectBottomSheetContent（单列）。
            val options = listOf("男", "保密", "女")
            // Example: a genderDisplay of "保密" gives index 1. Text that matches no option gives
            // -1, which coerceAtLeast turns into 0, preselecting the first option.
            val initialIndex = options.indexOf(state.genderDisplay).coerceAtLeast(0)
            PickerSheetWrapper {
                // A single column means indices holds one entry. Its label is mapped back through
                // genderTextToInt before GenderChanged is dispatched.
                SelectBottomSheetContent(
                    title = "性别选择",
                    columns = listOf(options),
                    initialIndices = listOf(initialIndex),
                    onConfirm = { indices ->
                        onAction(ProfileEditAction.GenderChanged(genderTextToInt(options[indices[0]])))
                    },
                    onDismissRequest = { onAction(ProfileEditAction.HideGenderSheet) },
                )
            }
        }
    }

    if (state.showBirthdaySheet) {
        val bottomSheetShape = MyukoTheme.shapes.medium.copy(
            bottomStart = CornerSize(0.dp),
            bottomEnd = CornerSize(0.dp),
        )
        MyukoModalBottomSheet(
            onDismissRequest = { onAction(ProfileEditAction.HideBirthdaySheet) },
            shape = bottomSheetShape,
            containerColor = MyukoTheme.colorScheme.bgColorPage,
            dragHandle = null,
        ) {
            // The sheet receives the stored birthday string rather than birthdayDisplay, because
            // it parses numeric year, month and day parts out of it.
            BirthdaySheetContent(
                birthday = state.birthday,
                onChange = { onAction(ProfileEditAction.BirthdayChanged(it)) },
                onDismiss = { onAction(ProfileEditAction.HideBirthdaySheet) },
            )
        }
    }
}

/** 选择类 BottomSheet 内容的外层容器：统一内边距。 */
@Composable
private fun PickerSheetWrapper(content: @Composable () -> Unit) {
    // Provides the shared insets for picker sheets: massive on the sides and bottom, huge on top.
    // The content is aligned to the top start.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.massive)
                .padding(top = MyukoTheme.paddings.huge, bottom = MyukoTheme.paddings.massive),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/** Sheet 头：左侧关闭图标 + 标题 + 右侧"确定"。[enabled] 控制"确定"是否可点及其颜色。 */
@Composable
private fun SheetHeader(
    title: String,
    enabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // SpaceBetween places close at the start, confirm at the end and the title between them. The
    // title is exactly centred only when both end items have the same width.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.huge,
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tap target is the 16dp icon itself, because clickable is applied after size.
        Icon(
            imageVector = AppIcons.arrowDown,
            contentDescription = "关闭",
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            modifier =
                Modifier
                    .size(16.dp)
                    .clickable(
                        interactionSource = null,
                        indication = localFocusRingOnlyIndication.current,
                        onClick = onDismiss,
                    ),
        )
        // The title takes whatever width is left between the two end items.
        SingleText(
            text = title,
            style = MyukoTheme.typography.bodyLarge,
        )
        // 右侧"确定"：enabled 时为品牌色，否则为灰色且不可点。
        SingleText(
            text = "确定",
            modifier =
                Modifier.clickable(
                    interactionSource = null,
                    indication = localFocusRingOnlyIndication.current,
                    enabled = enabled,
                    onClick = onConfirm,
                ),
            color =
                if (enabled) {
                    MyukoTheme.colorScheme.brandColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorDisabled
                },
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/** 编辑资料单行单元格：左侧标题（bodyMedium），右侧值（bodySmall）+ 箭头。
 *  [isLast] 为末行时不显示底部分隔线。 */
@Composable
private fun ProfileCell(
    title: String,
    value: String,
    isLast: Boolean = false,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so taps land anywhere across the full row width, including
    // the start inset. The start padding also indents the divider below, leaving it short of the
    // left edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = null,
                indication = localFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .padding(start = MyukoTheme.paddings.huge),
    ) {
        // This row has no start padding; that inset comes from the outer Column, so the title
        // lines up with the indented divider.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = MyukoTheme.paddings.huge,
                    end = MyukoTheme.paddings.huge,
                    bottom = MyukoTheme.paddings.huge,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleText(
                text = title,
                style = MyukoTheme.typography.bodyMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Value text is one line via SingleText; long values share the row with the title.
                SingleText(
                    text = value,
                    letterSpacing = 0.26.sp,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodySmall,
                )
                Icon(
                    imageVector = AppIcons.ArrowRightSmall,
                    contentDescription = null,
                    tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // Every row except the last draws a divider in componentStroke colour.
        if (!isLast) {
            HorizontalDivider(
                color = MyukoTheme.colorScheme.componentStroke,
            )
        }
    }
}

/** 生日选择半屏：年（1970–2025）/ 月 / 日 三列选择。 */
@Composable
private fun BirthdaySheetContent(
    birthday: String,
    onChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Index i in the year column maps to yearRange.first + i, so 1970 is 0 and 2000 is 30. Months
    // and days are zero-padded labels, for example 3 becomes "03月". The day column always lists
    // 1–31, whatever the month.
    val yearRange = 1970..2025
    val years = yearRange.map { "${it}年" }
    val months = (1..12).map { it.toString().padStart(2, '0') + "月" }
    val days = (1..31).map { it.toString().padStart(2, '0') + "日" }
    // 解析 "年-月-日"，无法解析时使用默认值
    val parts = birthday.split('-')
    val (year, month, day) =
        if (parts.size == 3) {
            Triple(
                parts[0].toIntOrNull() ?: 2000,
                parts[1].toIntOrNull() ?: 3,
                parts[2].toIntOrNull() ?: 3,
            )
        } else {
            Triple(2000, 3, 3)
        }
    // Out-of-range values are clamped to the ends of each column. A year of 1965 gives -5, clamped
    // to 0 (1970); 2030 gives 60, clamped to 55 (2025); month 13 gives 12, clamped to index 11.
    val initialYearIndex = (year - yearRange.first).coerceIn(0, years.lastIndex)
    val initialMonthIndex = (month - 1).coerceIn(0, months.lastIndex)
    val initialDayIndex = (day - 1).coerceIn(0, days.lastIndex)
    PickerSheetWrapper {
        // onSelect reverses the index mapping (year = 1970 + index, month and day = index + 1) and
        // passes them to parseBirthdayInput. The resulting string goes to onChange. Example:
        // indices (30, 2, 2) give 2000, 3, 3.
        SelectBottomSheetContent(
            title = "生日选择",
            columns = listOf(years, months, days),
            initialIndices = listOf(initialYearIndex, initialMonthIndex, initialDayIndex),
            onConfirm = { indices ->
                onChange(parseBirthdayInput(yearRange.first + indices[0], indices[1] + 1, indices[2] + 1))
            },
            onDismissRequest = onDismiss,
        )
    }
}

/** 昵称编辑半屏：标题"编辑昵称" + 头部关闭/确定 + 16 字上限输入框 + 规则说明。 */
@Composable
private fun NicknameSheetContent(
    nickname: String,
    onNicknameChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // One limit drives both the input transformation and the counter, so the two always agree.
    val maxLength = 16
    // The nickname only seeds the field when it is first created. Because the state is not keyed
    // on nickname, later changes to it while the sheet is open do not reset what the user typed.
    val textFieldState = rememberTextFieldState(nickname)
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Confirm is always enabled, so empty or unchanged text is still sent through
        // onNicknameChange. This header does no validation of its own.
        SheetHeader(
            title = "编辑昵称",
            enabled = true,
            onConfirm = { onNicknameChange(textFieldState.text.toString()) },
            onDismiss = onDismiss,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.medium,
                ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
        ) {
            // maxLength rejects edits that would push the text past 16 characters. The counter
            // counts text.length in the same units, so it reads at most 16/16.
            InputTextField(
                state = textFieldState,
                modifier = Modifier.fillMaxWidth(),
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage,
                shape = MyukoTheme.shapes.smallMedium,
                textStyle = MyukoTheme.typography.bodyMedium.copy(
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                ),
                contentPadding = PaddingValues(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.large,
                ),
                trailingPadding = PaddingValues(),
                inputTransformation = InputTransformation.maxLength(maxLength),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                trailingContent = {
                    // 当前字数 / 上限
                    SingleText(
                        text = "${textFieldState.text.length}/$maxLength",
                        color = MyukoTheme.colorScheme.textAndIconColorDisabled,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                },
            )
            // This text is display only; nothing in this sheet filters characters against the
            // listed set.
            SingleText(
                text = "支持字符：中文、英文字母（区分大小写）、数字 0-9、常用标点符号_ - . , ! ? ; : () 《》 [] '' \"\" * ~",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                letterSpacing = 0.26.sp,
                maxLines = 4,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * 头像选择半屏：标题"选择头像" + 头部确定 + 头像网格。
 *
 * 网格选中项保存在本地状态中，初始为 [selectedAvatarId] 对应的项，否则为 url 与
 * [currentAvatarUrl] 相同的项。"确定"仅在有选中项时可点，回调其 id 与 url。
 */
@Composable
private fun AvatarSheetContent(
    presetAvatars: List<PresetAvatar>,
    avatarsLoading: Boolean,
    currentAvatarUrl: String,
    selectedAvatarId: String,
    onSelect: (id: String, url: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Preselection order: an avatar whose id equals selectedAvatarId, otherwise one whose url
    // equals currentAvatarUrl, otherwise an empty id that matches nothing. It is keyed on all
    // three inputs, so it is recomputed when the list arrives after loading.
    val initialSelectedId = remember(presetAvatars, selectedAvatarId, currentAvatarUrl) {
        presetAvatars
            .firstOrNull { it.id == selectedAvatarId }
            ?.id
            ?: presetAvatars.firstOrNull { it.url == currentAvatarUrl }?.id
            ?: ""
    }
    // Grid taps update this local value and survive recomposition. When initialSelectedId changes,
    // for example once presetAvatars loads, the local choice resets to the new initial id.
    var selectedId by remember(initialSelectedId) { mutableStateOf(initialSelectedId) }
    // confirmed is null when selectedId matches no avatar, which disables the confirm button and
    // makes onConfirm do nothing.
    val confirmed = presetAvatars.firstOrNull { it.id == selectedId }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        // Confirming only calls onSelect; the sheet does not dismiss itself, so it closes only if
        // the resulting action clears showAvatarSheet.
        SheetHeader(title = "选择头像", enabled = confirmed != null, onConfirm = { confirmed?.let { onSelect(it.id, it.url) } }, onDismiss = onDismiss)
        // Loading takes precedence over the empty message. While loading, the confirm button still
        // follows the current selection.
        if (avatarsLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MyukoTheme.paddings.huge * 2),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
            }
        } else if (presetAvatars.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = MyukoTheme.paddings.huge * 2),
                contentAlignment = Alignment.Center,
            ) {
                SingleText(
                    text = "暂无可选头像",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodySmall,
                )
            }
        } else {
            // Adaptive(60.dp) fits as many columns of at least 60dp as the width allows. heightIn
            // gives the lazy grid a maximum height of 480dp, so long lists scroll inside the
            // sheet.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(60.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.giant, vertical = MyukoTheme.paddings.huge),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.colossal),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.colossal),
            ) {
                // Items are keyed by id, so the selection highlight stays with the same avatar
                // when the list changes. Lazy grids require keys to be unique, so duplicate ids in
                // presetAvatars would fail.
                items(
                    presetAvatars,
                    key = { it.id },
                ) { avatar ->
                    AvatarGridItem(
                        avatar = avatar,
                        selected = avatar.id == selectedId,
                        onClick = { selectedId = avatar.id },
                    )
                }
            }
        }
    }
}

/** 一个头像网格项：60dp 头像，选中带品牌色描边 + 右下角 ✓ 角标。 */
@Composable
private fun AvatarGridItem(
    avatar: PresetAvatar,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The outer box fills the grid cell's width, so the whole cell is tappable, and it centres the
    // fixed 60dp avatar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = null,
                indication = localFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The border is added only when selected; the plain Modifier in the other branch leaves
        // the chain unchanged.
        Box(
            modifier = Modifier
                .size(60.dp)
                .then(
                    if (selected) {
                        Modifier.border(2.dp, MyukoTheme.colorScheme.brandColor, CircleShape)
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // UserAvatar's size of 60 matches the 60dp box. The check badge is declared after it,
            // so it draws on top, aligned to the bottom-end corner.
            UserAvatar(avatarUrl = avatar.url, size = 60)
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(16.dp)
                        .background(MyukoTheme.colorScheme.brandColor, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = AppIcons.checkSmall,
                        contentDescription = "已选中",
                        tint = MyukoTheme.colorScheme.textAndIconColorAnti,
                        modifier = Modifier.size(10.dp),
                    )
                }
            }
        }
    }
}

/** 头像视图 + 右下角编辑角标，整体可点击唤起选择半屏。 */
@Composable
private fun AvatarSection(
    avatarUrl: String,
    onClick: () -> Unit,
) {
    // clickable wraps the avatar and the badge together, so tapping either one opens the avatar
    // sheet.
    Box(
        modifier =
            Modifier.clickable(
                interactionSource = null,
                indication = localFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 80-size avatar sets the box's size, so the 24dp badge aligned BottomEnd overlaps the
        // avatar's lower-right corner.
        UserAvatar(
            avatarUrl = avatarUrl,
            size = 80,
        )
        // 右下角圆形编辑角标。
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(MyukoTheme.colorScheme.brandColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = AppIcons.Edit,
                contentDescription = "编辑头像",
                tint = MyukoTheme.colorScheme.textAndIconColorAnti,
                modifier = Modifier.size(12.dp),
            )
        }
    }
}
