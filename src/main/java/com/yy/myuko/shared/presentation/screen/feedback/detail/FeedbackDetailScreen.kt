/*
 * Shows one feedback thread as a chat: a screen-scoped view model built from the thread id
 * supplies the UI state and side effects, and every user gesture goes back to it as a
 * FeedbackDetailAction (Foreground, LoadMore, Retry, SendReply). The content picks one of three
 * states. While nothing is loaded yet it shows a full-page loader. When loading fails with nothing
 * to show, it shows an error placeholder with retry. Otherwise it shows a bottom-anchored
 * conversation list that pages in older items. The input bar sits below all three states, so it
 * stays visible throughout. The admin, user and original-feedback bubbles share one header that
 * formats the timestamp in local time.
 */
package com.yy.myuko.shared.presentation.screen.feedback.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.feedback.model.FeedbackMeta
import com.yy.myuko.shared.domain.feedback.model.FeedbackReply
import com.yy.myuko.shared.domain.feedback.model.FeedbackSenderType
import com.yy.myuko.shared.domain.feedback.model.FeedbackStatus
import com.yy.myuko.shared.presentation.common.OnAppForeground
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.tv2
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.LoadMoreIndicator
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.UserAvatar
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** 气泡最大宽度 */
private val BubbleMaxWidth = 280.dp

/** 用户/原请求气泡圆角：右上直角，其余 8 */
private val UserBubbleShape = RoundedCornerShape(
    topStart = 8.dp, topEnd = 0.dp, bottomEnd = 8.dp, bottomStart = 8.dp,
)

/** 官方气泡圆角：左上直角，其余 8 */
private val OfficialBubbleShape = RoundedCornerShape(
    topStart = 0.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 8.dp,
)

// region 入口 Screen（纯转发）

@Composable
fun FeedbackDetailScreen(
    id: String,
    onBack: () -> Unit,
) {
    // The factory lambda runs only when the owner's ViewModelStore has no instance for this key,
    // so id is read at creation and the same instance then survives recomposition and
    // configuration changes.
    val viewModel: FeedbackDetailViewModel = viewModel { FeedbackDetailViewModel(id) }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current

    // The text field state, list state and scope are hoisted here rather than inside the content,
    // so the side-effect collector and the visible widgets act on the very same instances.
    val inputState = rememberTextFieldState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on the view model instance, so the side-effect collection starts once and is cancelled
    // only when this composable leaves composition or a different view model arrives.
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect(
            FeedbackDetailSideEffectCollector(
                toaster = toaster,
                scope = scope,
                listState = listState,
            )
        )
    }

    // The view model gets a Foreground action through OnAppForeground; this screen does nothing
    // else with it.
    OnAppForeground { viewModel.dispatchAction(FeedbackDetailAction.Foreground) }

    FeedbackDetailScreenContent(
        state = state,
        inputState = inputState,
        listState = listState,
        onBack = onBack,
        onLoadMore = { viewModel.dispatchAction(FeedbackDetailAction.LoadMore) },
        onRetry = { viewModel.dispatchAction(FeedbackDetailAction.Retry) },
        onSend = {
            val text = inputState.text.toString()
            if (text.isNotBlank()) {
                // The text is copied to a String before clearing, so the dispatched value survives
                // the clear; whitespace-only input such as "   " skips both dispatch and clear,
                // leaving the field untouched.
                viewModel.dispatchAction(FeedbackDetailAction.SendReply(text))
                inputState.clearText()
            }
        },
    )
}

// endregion

// region Content

@Composable
internal fun FeedbackDetailScreenContent(
    state: FeedbackDetailUiState,
    inputState: TextFieldState,
    listState: LazyListState,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
    ) {
        NavBar(
            title = "反馈详情",
            onBack = onBack,
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The full-page loader is requested only when loading and there is neither a reply nor
            // the original feedback; once anything is on screen, reloads keep the list visible
            // instead.
            val showPageLoading = state.isLoading
                    && state.replies.isEmpty()
                    && state.originalFeedback == null
            when {
                rememberPageLoadingShown(showPageLoading) -> {
                    PageLoadingIndicator(modifier = Modifier.align(Alignment.Center))
                }

                // Like the loader condition, an error replaces the list only when the thread is
                // still empty, so a failure after content arrived leaves the conversation in
                // place.
                state.errorMessage != null
                        && state.replies.isEmpty()
                        && state.originalFeedback == null -> {
                    StatusPlaceholder(
                        state = StatusState.Error(
                            onRetry = onRetry,
                            message = state.errorMessage,
                        ),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }

                else -> {
                    // The pagination effect is composed only in this branch, so no LoadMore can
                    // fire while the page loader or error placeholder is showing.
                    LazyListPaginationEffect(
                        listState,
                        3,
                        onLoadMore = onLoadMore,
                    )
                    ConversationList(
                        state = state,
                        listState = listState,
                    )
                }
            }
        }

        InputBar(
            state = inputState,
            isSending = state.isSending,
            onSend = onSend,
        )
    }
}

@Composable
private fun ConversationList(
    state: FeedbackDetailUiState,
    listState: LazyListState,
) {
    // With reverseLayout, index 0 is drawn at the bottom and the list starts scrolled there, so
    // the first element of state.replies sits right above the input bar and later items stack
    // upward.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        reverseLayout = true,
    ) {
        // key=id 去重，并稳定复用气泡的 composition
        distinctItems(state.replies, key = { it.id }) { reply ->
            when (reply.senderType) {
                // User bubbles take the signed-in user's avatar from state rather than the reply's
                // own senderAvatar; admin bubbles ignore the reply avatar entirely and draw the
                // fixed service icon.
                FeedbackSenderType.User -> UserBubble(
                    reply = reply,
                    avatar = state.currentUserAvatar,
                )

                FeedbackSenderType.Admin -> OfficialBubble(reply = reply)
            }
        }
        // reverseLayout 时 item 0 = 屏幕最下方：先加加载更多，再加原反馈
        if (state.isLoadingMore) {
            // The "loading_more" and "origin" keys share one key space with reply ids, so they
            // must never equal a reply id, or LazyColumn rejects the duplicate key.
            item(key = "loading_more") {
                LoadMoreIndicator(modifier = Modifier.padding(vertical = MyukoTheme.paddings.huge))
            }
        }
        // 原反馈跟随最后一页：仅 hasMore==false（最后一页）且元信息不为空时最后渲染（reverseLayout 下为最上方）
        if (!state.hasMore) {
            state.originalFeedback?.let { meta ->
                item(key = "origin") {
                    OriginFeedbackBubble(meta = meta, avatar = state.currentUserAvatar)
                }
            }
        }
    }
}

/** 反馈类型标签（typeName 为空时不渲染） */
@Composable
private fun FeedbackTypeBadge(typeName: String) {
    // isBlank rather than isEmpty, so a type name of only spaces also renders nothing, and the
    // enclosing Column's spacing then applies to one child fewer.
    if (typeName.isBlank()) return
    Box(
        modifier = Modifier
            .background(MyukoTheme.colorScheme.brandColorContainer, RoundedCornerShape(4.dp))
            .padding(
                horizontal = MyukoTheme.paddings.medium,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
    ) {
        SingleText(
            text = typeName,
            color = MyukoTheme.colorScheme.textAndIconColorBrand,
            fontWeight = FontWeight.Medium,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}

/** 气泡头行：「{发送方} · {月}月{日}日 HH:mm」（同年省略年，跨年显示 YYYY年） */
@Composable
private fun BubbleHeader(senderName: String, createdAt: Long) {
    // Sender name and time are joined in one single-line text, so a long sender name competes with
    // the timestamp for the bubble's 280dp maximum width.
    SingleText(
        text = "$senderName · ${createdAt.toFeedbackDateTimeText()}",
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        style = MyukoTheme.typography.labelLarge,
    )
}

// endregion

// region Input Bar

/**
 * 底部输入栏。
 *
 * - 上沿阴影 + 页面底色
 * - [imePadding] 使输入栏悬浮于键盘之上
 * - 内容区 padding 水平 huge / 垂直 medium；输入框占满剩余宽度
 */
@Composable
private fun InputBar(
    state: TextFieldState,
    isSending: Boolean,
    onSend: () -> Unit,
) {
    // canSend 用 derivedStateOf 跟踪输入文本与发送状态
    val canSend by remember(state, isSending) {
        // isSending is a plain parameter, not a snapshot read, so it is a remember key; without it
        // the derived state would keep the first isSending value and only react to text edits.
        derivedStateOf { state.text.isNotBlank() && !isSending }
    }
    // The shadow is applied before the background so it draws outside the bar, and the system-bar
    // and keyboard insets come after the background so the page colour fills those insets too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 2.dp, clip = false)
            .background(MyukoTheme.colorScheme.bgColorPage)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InputTextField(
            state = state,
            modifier = Modifier.weight(1f),
            placeholder = "输入追问或补充……",
            lineLimits = TextFieldLineLimits.SingleLine,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Send,
            ),
            onKeyboardAction = KeyboardActionHandler {
                // The keyboard Send action bypasses the button's enabled flag, so canSend is
                // checked here to block sending blank text or sending twice while a reply is in
                // flight.
                if (canSend) onSend()
            },
        )

        // The button is disabled by the same canSend value, and onSend still checks for blank
        // text, so both entry points share one guard.
        SmallButton(
            contentPadding = PaddingValues(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.small,
            ),
            enabled = canSend,
            onClick = onSend,
        ) {
            SingleText(
                text = if (isSending) "发送中…" else "发送",
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

// endregion

// region 气泡

/** 官方客服气泡（左侧，左上直角） */
@Composable
private fun OfficialBubble(reply: FeedbackReply) {
    // 头像与气泡顶对齐
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar comes before the column, placing admin messages on the left; the user and
        // original-feedback bubbles put their avatar after the column instead.
        OfficialAvatar()
        Column(
            modifier = Modifier.widthIn(max = BubbleMaxWidth),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank sender name falls back to the service label, so an admin reply with
            // senderName "" still gets a named header.
            val senderName = reply.senderName.ifBlank { "官方客服" }
            BubbleHeader(
                senderName = senderName,
                createdAt = reply.createdAt,
            )
            Box(
                modifier = Modifier
                    .background(
                        color = MyukoTheme.colorScheme.bgColorContainer,
                        shape = OfficialBubbleShape,
                    )
                    .padding(MyukoTheme.paddings.large),
            ) {
                // SelectionContainer lets the reply text be long-pressed and copied; maxLines
                // Int.MAX_VALUE lifts SingleText's line cap so multi-line replies wrap in full.
                SelectionContainer {
                    SingleText(
                        text = reply.content,
                        style = MyukoTheme.typography.bodyMedium,
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
    }
}

/** 用户气泡（右侧，右上直角） */
@Composable
private fun UserBubble(reply: FeedbackReply, avatar: String?) {
    // 整行靠右排列，头像与气泡顶对齐
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // The row uses End arrangement, so this column is pushed to the right edge next to the
        // avatar and never grows wider than BubbleMaxWidth.
        Column(
            modifier = Modifier.widthIn(max = BubbleMaxWidth),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            // 气泡列内容靠右，贴近头像
            horizontalAlignment = Alignment.End,
        ) {
            // A blank sender name falls back to "我", the same label the original-feedback bubble
            // always uses, so the user's own messages read consistently.
            val senderName = reply.senderName.ifBlank { "我" }
            BubbleHeader(
                senderName = senderName,
                createdAt = reply.createdAt,
            )
            Box(
                modifier = Modifier
                    .background(
                        color = MyukoTheme.colorScheme.bgColorContainer,
                        shape = UserBubbleShape,
                    )
                    .padding(MyukoTheme.paddings.large),
            ) {
                SelectionContainer {
                    SingleText(
                        text = reply.content,
                        style = MyukoTheme.typography.bodyMedium,
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
        UserAvatar(avatarUrl = avatar)
    }
}

/** 原反馈气泡（右侧，右上直角，含类型标签） */
@Composable
private fun OriginFeedbackBubble(meta: FeedbackMeta, avatar: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = BubbleMaxWidth),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            horizontalAlignment = Alignment.End,
        ) {
            // The header name is fixed to "我" here because FeedbackMeta carries no sender name;
            // only its creation time is shown.
            BubbleHeader(
                senderName = "我",
                createdAt = meta.createdAt,
            )
            // A Column rather than a Box, so the type badge stacks above the text with medium
            // spacing; Start alignment keeps the text left-aligned even though the bubble itself
            // hugs the right side.
            Column(
                modifier = Modifier
                    .background(
                        color = MyukoTheme.colorScheme.bgColorContainer,
                        shape = UserBubbleShape,
                    )
                    .padding(MyukoTheme.paddings.large),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                // When typeName is blank the badge returns early and the bubble holds only the
                // text.
                FeedbackTypeBadge(typeName = meta.typeName)
                SelectionContainer {
                    SingleText(
                        text = meta.content,
                        style = MyukoTheme.typography.bodyMedium,
                        maxLines = Int.MAX_VALUE,
                    )
                }
            }
        }
        UserAvatar(avatarUrl = avatar)
    }
}

// endregion

// region 头像

/** 官方客服头像（品牌色圆底 + 客服图标） */
@Composable
private fun OfficialAvatar() {
    // The 40dp circle minus medium padding on every side gives the icon its drawing area, because
    // the icon fills whatever size the padded box leaves.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(
                color = MyukoTheme.colorScheme.brandColor,
                shape = CircleShape,
            )
            .padding(MyukoTheme.paddings.medium),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = AppIcons.tv2,
            contentDescription = "官方客服",
            tint = MyukoTheme.colorScheme.textAndIconColorAnti,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

// endregion

// region 时间格式

/**
 * 气泡头展示时间：
 * 同年 → `M月d日 HH:mm`（如 2月17日 12:32）；跨年 → `yyyy年M月d日 HH:mm`。
 */
private fun Long.toFeedbackDateTimeText(): String {
    // The stored time and the current time are both converted with the same system time zone, so
    // the same-year test compares local calendar years, not UTC years.
    val tz = TimeZone.currentSystemDefault()
    val date = Instant.fromEpochMilliseconds(this).toLocalDateTime(tz)
    // The current time is read on every call and not observed, so a header only switches to the
    // long form after the year changes if the bubble is composed again.
    val now = Clock.System.now().toLocalDateTime(tz)
    // Hours and minutes are zero-padded to two digits, so hour 9 and minute 5 become "09:05";
    // month and day stay unpadded in the output.
    val h = date.hour.toString().padStart(2, '0')
    val m = date.minute.toString().padStart(2, '0')
    // A timestamp from another year, past or future, takes the longer form with the year prefix.
    return if (date.year == now.year) {
        "${date.monthNumber}月${date.dayOfMonth}日 $h:$m"
    } else {
        "${date.year}年${date.monthNumber}月${date.dayOfMonth}日 $h:$m"
    }
}

// endregion

// region 样例数据（internal）

internal val sampleOrigin: FeedbackMeta by lazy {
    // Under by lazy, now is read once at first access, so the sample timestamps stay fixed from
    // then on; this one is three hours before that moment.
    val now = Clock.System.now().toEpochMilliseconds()
    FeedbackMeta(
        id = "900001",
        typeId = 1,
        typeName = "求片需求",
        content = "希望能上架《流浪地球2》，身边很多朋友都想看，什么时候能有片源？",
        status = FeedbackStatus.Processing,
        createdAt = now - 3.hours.inWholeMilliseconds,
    )
}

/**
 * The replies get their own lazy now, taken at their first access, placed two hours, one hour and
 * thirty minutes back; the two blank sender names exercise the "我" and service fallbacks in the
 * bubbles.
 */
internal val sampleReplies: List<FeedbackReply> by lazy {
    val now = Clock.System.now().toEpochMilliseconds()
    listOf(
        FeedbackReply(
            id = "950001",
            senderType = FeedbackSenderType.Admin,
            senderName = "官方客服",
            senderAvatar = "",
            contentType = 1,
            content = "您好，已收到您的求片需求，我们正在积极寻找资源，预计 3 个工作日内上架。",
            images = emptyList(),
            createdAt = now - 2.hours.inWholeMilliseconds,
        ),
        FeedbackReply(
            id = "950002",
            senderType = FeedbackSenderType.User,
            senderName = "",
            senderAvatar = "",
            contentType = 1,
            content = "好的，谢谢！期待",
            images = emptyList(),
            createdAt = now - 1.hours.inWholeMilliseconds,
        ),
        FeedbackReply(
            id = "950003",
            senderType = FeedbackSenderType.Admin,
            senderName = "",
            senderAvatar = "",
            contentType = 1,
            content = "《流浪地球2》已上架，感谢您的反馈！祝观影愉快～",
            images = emptyList(),
            createdAt = now - 30.minutes.inWholeMilliseconds,
        ),
    )
}

// endregion
