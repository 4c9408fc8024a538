/*
 * Renders the welfare hub page: a list of reward activities, a promo-code entry dialog and a
 * claim-success dialog. WelfareHubScreen reads state and one-off side effects from
 * WelfareHubViewModel. It passes them to the stateless WelfareHubContent, which reports every user
 * input back as a WelfareHubAction. Each activity becomes an ActivityCard, whose
 * ActivityStatusButton picks its label and whether it can be tapped. That choice rests on the
 * claiming flag and on the activity's claimed, quota and time checks. Each dialog is shown exactly
 * while the value that drives it is non-null: the promo-code activity in state, or the success
 * message held by the screen.
 */
package com.yy.myuko.shared.presentation.screen.welfare.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.welfare.model.WelfareActivity
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.TitleBar
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/**
 * 福利中心二级页面
 */
@Composable
fun WelfareHubScreen(
    onBack: () -> Unit,
    model: WelfareHubViewModel = viewModel { WelfareHubViewModel() },
) {
    // Delegated read of the view model state, so every new state value recomposes the screen with
    // it.
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // The success message comes from a side effect, not from state, so it lives only in this
    // remembered composition value. It stays set until the success dialog's dismiss callback puts
    // it back to null.
    var showClaimSuccessMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on the model, so collection starts once and restarts only if a different view model
    // instance is passed. A Toast effect goes straight to the toaster. ClaimCodeSuccess stores its
    // message, which opens ClaimSuccessDialog.
    LaunchedEffect(model) {
        model.sideEffects.collect { sideEffect ->
            when (sideEffect) {
                is WelfareHubEffect.ShowMessage -> toaster.show(sideEffect.message)
                is WelfareHubEffect.ClaimSuccess -> { showClaimSuccessMessage = sideEffect.message }
            }
        }
    }

    // The view model's dispatchAction is handed over as the action callback, so cards and dialogs
    // talk to it without holding a reference to the model.
    WelfareHubContent(
        state = state,
        claimSuccessMessage = showClaimSuccessMessage,
        onAction = model::dispatchAction,
        onBack = onBack,
        onDismissClaimSuccess = { showClaimSuccessMessage = null },
    )
}

/**
 * Stateless page body that only draws the given state and forwards input. The dialogs are emitted
 * after the Column, outside the list layout, so they appear over the page whatever branch it is
 * showing.
 */
@Composable
fun WelfareHubContent(
    state: WelfareHubState,
    claimSuccessMessage: String?,
    onAction: (WelfareHubAction) -> Unit,
    onBack: () -> Unit,
    onDismissClaimSuccess: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(color = MyukoTheme.colorScheme.bgColorPage),
    ) {
        TitleBar(title = "福利中心", leftIcon = AppIcons.Return, onLeftClick = onBack)

        // Whether the full-page spinner shows is taken from rememberPageLoadingShown fed with
        // state.isLoading, not from the flag directly.
        val showPageLoading = rememberPageLoadingShown(state.isLoading)
        // Branch order matters. While the spinner shows, an empty list does not produce the "no
        // activities" text, and the list is drawn only when it is non-empty.
        when {
            showPageLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                PageLoadingIndicator()
            }

            state.activities.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                SingleText(
                    text = "暂无活动",
                    style = MyukoTheme.typography.bodyLarge,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            }

            else -> LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = MyukoTheme.paddings.medium,
                    vertical = MyukoTheme.paddings.small,
                ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                modifier = Modifier.weight(1f),
            ) {
                // The header reads state.totalActivities rather than counting the list it sits
                // above.
                item {
                    SingleText(
                        text = "共 ${state.totalActivities} 个活动",
                        style = MyukoTheme.typography.bodySmall,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        modifier = Modifier.padding(bottom = MyukoTheme.paddings.small),
                    )
                }

                val activities = state.activities
                // Items are keyed by activity id, so rows keep their identity across state
                // updates. Ids must therefore be unique, since LazyColumn rejects duplicate keys.
                // Only the card whose id equals claimingActivityId gets isClaiming = true. A tap
                // sends ClickActivity carrying the whole activity.
                items(
                    items = activities,
                    key = { it.id },
                ) { activity ->
                    ActivityCard(
                        activity = activity,
                        isClaiming = state.claimingActivityId == activity.id,
                        onClick = { onAction(WelfareHubAction.ClickActivity(activity)) },
                    )
                }
            }
        }
    }

    // 兑换码弹窗
    state.promoCodeDialogActivity?.let { activity ->
        PromoCodeDialog(
            activity = activity,
            onDismiss = { onAction(WelfareHubAction.DismissPromoCodeDialog) },
            onSubmit = { code ->
                onAction(
                    WelfareHubAction.SubmitPromoCode(
                        activityId = activity.id,
                        code = code,
                    ),
                )
            },
        )
    }

    // 领取成功弹窗
    claimSuccessMessage?.let { message ->
        ClaimSuccessDialog(
            message = message,
            onDismiss = onDismissClaimSuccess,
        )
    }
}

@Composable
private fun ActivityCard(
    activity: WelfareActivity,
    isClaiming: Boolean,
    onClick: () -> Unit,
) {
    // The card stacks, from top to bottom: an optional cover, the title, an optional subtitle, a
    // row with the reward chip and status button, and an optional quota line.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MyukoTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage,
        ),
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 封面图
            if (activity.coverUrl.isNotEmpty()) {
                // The cover is 140dp tall and cropped to fill it. Only its top corners are
                // rounded, to sit flush at the card's top edge. It is skipped entirely when
                // coverUrl is empty.
                AsyncImage(
                    model = activity.coverUrl,
                    contentDescription = activity.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                )
            }

            // 文字内容
            Column(
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(MyukoTheme.paddings.medium),
            ) {
                SingleText(
                    text = activity.title,
                    style = MyukoTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                )

                // An empty subtitle adds no line, so it leaves no extra spacing.
                if (activity.subtitle.isNotEmpty()) {
                    SingleText(
                        text = activity.subtitle,
                        style = MyukoTheme.typography.bodySmall,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Reward chip: the brand colour at 10% alpha behind the label, drawn in full
                    // brand colour.
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .background(
                                color = MyukoTheme.colorScheme.brandColor.copy(alpha = 0.1f),
                                shape = MyukoTheme.shapes.small,
                            )
                            .padding(
                                horizontal = MyukoTheme.paddings.medium,
                                vertical = 2.dp,
                            ),
                    ) {
                        SingleText(
                            text = activity.rewardLabel,
                            style = MyukoTheme.typography.labelSmall,
                            color = MyukoTheme.colorScheme.brandColor,
                        )
                    }
                    // The weighted spacer takes all the free width, pushing the status button to
                    // the row's end.
                    Spacer(Modifier.weight(1f))
                    ActivityStatusButton(
                        activity = activity,
                        isClaiming = isClaiming,
                        onClick = onClick,
                    )
                }

                // The quota line appears only for a positive total. For example, remaining 3 of
                // total 10 shows 3/10, while a total of 0 hides the line.
                if (activity.totalQuota > 0) {
                    SingleText(
                        text = "剩余名额：${activity.remainingQuota}/${activity.totalQuota}",
                        style = MyukoTheme.typography.labelSmall,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                }
            }
        }
    }
}

@Composable
private fun ActivityStatusButton(
    activity: WelfareActivity,
    isClaiming: Boolean,
    onClick: () -> Unit,
) {
    // Time is read on each recomposition. A card does not switch to the ended state on its own
    // when its end time passes, only when it is next recomposed.
    val now = currentTimeMillis()
    val isClaimable = activity.isClaimable(now)

    // The first matching branch wins: claiming, claimed, quota full, expired, promo code, then
    // plain claim. So an activity that is both claimed and expired shows "已领取". One that is full
    // and expired shows "已领完". Destructuring takes the style's four values by position: text,
    // background, text colour, enabled.
    val (text, bgColor, textColor, enabled) = when {
        isClaiming -> StatusButtonStyle(
            text = "领取中...",
            bgColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            textColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
            enabled = false,
        )
        // Every state before the promo-code branch uses the same grey disabled look; they differ
        // only in text.
        activity.claimed -> StatusButtonStyle(
            text = "已领取",
            bgColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            textColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
            enabled = false,
        )
        activity.isQuotaFull -> StatusButtonStyle(
            text = "已领完",
            bgColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            textColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
            enabled = false,
        )
        activity.isExpired(now) -> StatusButtonStyle(
            text = "已结束",
            bgColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            textColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
            enabled = false,
        )
        // Promo-code activities stay tappable with brand colours. They fire the same onClick as a
        // normal claim, and only the label differs.
        activity.isPromoCodeActivity -> StatusButtonStyle(
            text = "兑换码",
            bgColor = MyukoTheme.colorScheme.brandColor,
            textColor = MyukoTheme.colorScheme.textAndIconColorAnti,
            enabled = true,
        )
        else -> StatusButtonStyle(
            text = "领取",
            bgColor = MyukoTheme.colorScheme.brandColor,
            textColor = MyukoTheme.colorScheme.textAndIconColorAnti,
            enabled = true,
        )
    }

    // The background is drawn with the shape, then clipped to it, so the click ripple follows the
    // same rounded outline. Padding comes after clickable, so the padded area is also tappable.
    // With enabled false, taps are ignored.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .background(bgColor, MyukoTheme.shapes.mediumLarge)
            .clip(MyukoTheme.shapes.mediumLarge)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(
                horizontal = MyukoTheme.paddings.extraLarge,
                vertical = MyukoTheme.paddings.small,
            ),
    ) {
        SingleText(
            text = text,
            style = MyukoTheme.typography.labelMedium,
            color = textColor,
        )
    }
}

/**
 * 兑换码输入弹窗
 */
@Composable
fun PromoCodeDialog(
    activity: WelfareActivity,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The code is kept inside the dialog. It starts empty each time the dialog enters composition,
    // which happens whenever promoCodeDialogActivity changes from null to an activity.
    val code = rememberTextFieldState()
    // Confirm stays disabled while the code is empty or only whitespace. The text is passed to
    // onSubmit exactly as typed, without trimming.
    AppDialog(
        visible = true,
        title = "输入兑换码",
        confirmText = "兑换",
        onConfirm = { onSubmit(code.text.toString()) },
        onDismiss = onDismiss,
        dismissText = "取消",
        confirmEnabled = code.text.isNotBlank(),
    ) {
        DialogMessageText("活动：${activity.title}")
        // The reward line is skipped when the label is empty, leaving only the activity title
        // above the input.
        if (activity.rewardLabel.isNotEmpty()) {
            DialogMessageText("奖励：${activity.rewardLabel}")
        }
        // The test tag lets UI tests find and type into the input field.
        InputTextField(
            state = code,
            placeholder = "请输入兑换码",
            modifier = Modifier.testTag("promo_code_input"),
        )
    }
}

/**
 * 领取成功弹窗
 */
@Composable
fun ClaimSuccessDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    // Confirm and dismiss both call onDismiss, so either path clears the screen-held message and
    // removes the dialog.
    AppDialog(
        visible = true,
        title = "领取成功",
        confirmText = "确定",
        onConfirm = onDismiss,
        onDismiss = onDismiss,
    ) {
        // A blank message leaves the dialog with only its title and button.
        if (message.isNotBlank()) {
            DialogMessageText(message)
        }
    }
}
