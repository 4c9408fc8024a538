/*
 * Builds the feedback submission screen. FeedbackScreen connects a FeedbackViewModel to the
 * stateless FeedbackScreenContent, which fills the slots of FeedbackScaffold. Tapping a type
 * dispatches SelectType immediately. The typed text stays in a local TextFieldState and reaches
 * the model only when submit is pressed, as UpdateContent followed by Submit. The model's state
 * flows back down as plain parameters, and its one-off side effects go to a collector that is
 * given the toaster and onBack.
 */
package com.yy.myuko.shared.presentation.screen.feedback.commit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.feedback.model.FeedbackType
import com.yy.myuko.shared.presentation.screen.feedback.commit.component.FeedbackTextField
import com.yy.myuko.shared.presentation.screen.feedback.commit.component.FeedbackTypeCheckbox
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.UniversalButton

@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    source: String? = null,
    videoId: String? = null,
    sourcePage: String? = null,
    episodeNum: Int? = null,
    episodeName: String? = null,
    playerCode: String? = null,
    model: FeedbackViewModel = viewModel {
        // The factory captures this call's navigation arguments. viewModel reuses an existing
        // instance for the same store owner and key, so later changes to these parameters do not
        // reach a model that already exists.
        FeedbackViewModel(
            source,
            videoId,
            sourcePage,
            episodeNum,
            episodeName,
            playerCode,
        )
    },
) {
    // Every field read from state.value below comes from this one lifecycle-aware snapshot, so any
    // model state change recomposes this function.
    val state = model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The draft text lives here, not in the model, so typing itself dispatches nothing; the model
    // sees the text only at commit time.
    val contentState = rememberTextFieldState()

    // Keyed on model, so collection starts once per model instance and is cancelled when the
    // screen leaves composition. The toaster and onBack captured at launch are the ones the
    // collector keeps.
    LaunchedEffect(model) {
        model.sideEffects.collect(
            collector = FeedbackSideEffectCollector(
                toaster = toaster,
                onBack = onBack,
            ),
        )
    }
    // remember keeps the lambda instance stable across recompositions, so children receiving it
    // see an unchanged parameter unless model changes.
    val onTypeChange = remember(model) {
        { type: FeedbackType ->
            model.dispatchAction(FeedbackAction.SelectType(type))
        }
    }
    // Keyed on all three captured values so the lambda is rebuilt if any of them is replaced.
    val onCommitClick = remember(keyboardController, model, contentState) {
        {
            // The controller can be null when no software keyboard controller is provided, hence
            // the safe call.
            keyboardController?.hide()
            // Dispatched before Submit so that Submit follows an action carrying the text
            // currently in the field.
            model.dispatchAction(FeedbackAction.UpdateContent(contentState.text.toString()))
            model.dispatchAction(FeedbackAction.Submit)
        }
    }

    FeedbackScreenContent(
        type = state.value.selectedType,
        types = state.value.types,
        submitting = state.value.isSubmitting,
        showSuccessDialog = state.value.showSuccessDialog,
        onTypeChange = onTypeChange,
        state = contentState,
        onBack = onBack,
        onCommitClick = onCommitClick,
        onDialogDismiss = onBack,
    )
}

@Composable
fun FeedbackScreenContent(
    type: FeedbackType?,
    types: List<FeedbackType>,
    submitting: Boolean = false,
    showSuccessDialog: Boolean,
    onTypeChange: (FeedbackType) -> Unit,
    onBack: () -> Unit,
    onCommitClick: () -> Unit,
    onDialogDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    state: TextFieldState = rememberTextFieldState(),
) {
    // canSubmit is true exactly when feedbackSubmitBlockReason returns null. Because it reads
    // state.text, it is recomputed as the user types. It only changes the button's container
    // color; onClick below is not gated by it.
    val canSubmit = feedbackSubmitBlockReason(type, state.text) == null
    FeedbackScaffold(
        titleBar = {
            NavBar(
                title = "帮助反馈",
                onBack = onBack,
            )
        },
        modifier = modifier,
        feedbackTypeList = {
            FeedbackTypeCheckbox(
                types = types,
                selectedType = type,
                onClick = onTypeChange,
            )
        },
        feedbackTextField = {
            FeedbackTextField(
                textFieldState = state,
                placeholder = "为持续提升您的观影体验，请详细描述您遇到的问题或改进建议。\n" +
                    "后续您可在「消息中心>反馈记录」中查看反馈回执。\n" +
                    "填写说明：\n" +
                    "▸ 求片需求：请填写影片名称（如\"《流浪地球2》\"），我们将尽快为您寻找资源\n" +
                    "▸ 其他问题：请详细说明遇到问题的页面及具体现象（如\"首页加载失败，提示'网络错误'\"），以方便技术排查\n" +
                    "温馨提示：反馈越详细，问题解决越快哦！",
                modifier = Modifier.fillMaxWidth(),
            )
        },
        commitButton = {
            val submitButtonModifier = Modifier
                .fillMaxWidth()
                .testTag("feedback_submit_button")
            UniversalButton(
                modifier = submitButtonModifier,
                text = "提交反馈",
                isLoading = submitting,
                contentPadding = PaddingValues(
                    horizontal = MyukoTheme.paddings.extraHuge,
                    vertical = MyukoTheme.paddings.mediumLarge,
                ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (canSubmit) {
                        // Active color, used while nothing blocks submission.
                        MyukoTheme.colorScheme.brandColor
                    } else {
                        // Same color as disabledContainerColor, so a blocked button looks disabled
                        // while remaining clickable.
                        MyukoTheme.colorScheme.brandColorDisabled
                    },
                    contentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                    disabledContainerColor = MyukoTheme.colorScheme.brandColorDisabled,
                    disabledContentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                ),
                onClick = onCommitClick,
            )
        },
    )
}

/**
 * Lays out three stacked regions: a fixed title bar, a scrollable middle holding the type list and
 * text field, and a bottom area holding the commit button.
 */
@Composable
fun FeedbackScaffold(
    titleBar: @Composable () -> Unit,
    feedbackTypeList: @Composable () -> Unit,
    feedbackTextField: @Composable ColumnScope.() -> Unit,
    commitButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // imePadding shrinks this column while the keyboard is open, which keeps the bottom button
    // above the keyboard.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        titleBar()
        // Only this middle column scrolls; the title bar and the button column stay outside the
        // scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.large,
                ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            feedbackTypeList()
            feedbackTextField()
        }
        // The weighted spacer takes whatever height is left, so the button sits at the bottom of
        // the screen when the middle content is short.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.large,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Padded to match the middle column so the button lines up with the fields above it.
            commitButton()
        }
    }
}
