/*
 * Renders a registration form in Compose: email with suffix suggestions and an optional error row,
 * a captcha field with a send button, two password fields with the policy text, an optional
 * invitation code, the register button, a login link, and a consent row with a checkbox and a
 * tooltip popup. The consent text is built by agreementConsentText as an AnnotatedString whose
 * link ranges carry string annotations. AgreementConsentText keeps the latest TextLayoutResult
 * and, on a tap, asks agreementLinkAt which annotation lies under the finger. Register is enabled
 * once email, captcha and both passwords are non-empty. Pressing it clears focus, then either
 * calls onRegisterClick or, while the checkbox is unchecked, shows the tip instead. Checking the
 * box hides the tip again; `agreed` survives saved-state restoration but the tip flag does not.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AnchoredPopup
import com.yy.myuko.core.ui.foundation.widgets.BubbleTooltipDefaults
import com.yy.myuko.core.ui.foundation.widgets.Spacer
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.presentation.screen.auth.AuthScreenWidgets
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.buttonText
import com.yy.myuko.shared.presentation.screen.auth.canSend
import com.yy.myuko.shared.presentation.screen.auth.mapper.toRequirementDescription
import com.yy.myuko.shared.presentation.widget.CaptchaTextField
import com.yy.myuko.shared.presentation.widget.EmailTextField
import com.yy.myuko.shared.presentation.widget.ICheckbox
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.InputTextField
import com.yy.myuko.shared.presentation.widget.PasswordTextField
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Shows the consent sentence with two tappable links. The same two callbacks are also exposed as
 * custom accessibility actions, because tap detection depends on pointer coordinates that a screen
 * reader user does not produce.
 */
@Composable
internal fun AgreementConsentText(
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val brandColor = MyukoTheme.colorScheme.brandColor
    // Keyed on brandColor, so the same AnnotatedString instance is kept across recompositions.
    // This matters because pointerInput below is keyed on it, and a new instance would restart the
    // gesture detector.
    val value = remember(brandColor) { agreementConsentText(brandColor) }
    // Stays null until the first layout pass; a tap arriving before then is ignored at the early
    // return in the tap handler.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // 手势与无障碍操作始终调用最新的点击回调
    val currentUserAgreementClick by rememberUpdatedState(onUserAgreementClick)
    val currentPrivacyPolicyClick by rememberUpdatedState(onPrivacyPolicyClick)
    SingleText(
        value,
        modifier = modifier
            .semantics {
                customActions = listOf(
                    CustomAccessibilityAction("查看用户协议") {
                        currentUserAgreementClick()
                        true
                    },
                    CustomAccessibilityAction("查看隐私政策") {
                        currentPrivacyPolicyClick()
                        true
                    }
                )
            }
            .pointerInput(value) {
                detectTapGestures { position ->
                    val layout = layoutResult.value ?: return@detectTapGestures
                    // Used as a statement with no else branch, so a null result (tap on plain text
                    // or outside any glyph) does nothing.
                    when (agreementLinkAt(value, layout, position)) {
                        AgreementLinkUserAgreement -> currentUserAgreementClick()
                        AgreementLinkPrivacyPolicy -> currentPrivacyPolicyClick()
                    }
                }
            },
        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
        style = MyukoTheme.typography.bodySmall,
        maxLines = Int.MAX_VALUE,
        onTextLayout = { layoutResult.value = it },
    )
}

/**
 * All five TextFieldState objects are owned by the caller; this page only reads their text to
 * derive button enablement. showLoginHint has an effect only while emailError is non-null.
 */
@Composable
fun AuthScreenWidgets.RegisterPage(
    email: TextFieldState,
    captcha: TextFieldState,
    password: TextFieldState,
    confirmPassword: TextFieldState,
    invitationCode: TextFieldState,
    sendCodeUiState: SendCodeUiState,
    currentEmailSuffix: String,
    emailSuffixes: List<String>,
    passwordPolicy: PasswordPolicy,
    loading: Boolean = false,
    onEmailSuffixSelected: (Int) -> Unit = {},
    onSendCodeClick: () -> Unit = {},
    onLoginClick: () -> Unit = {},
    onRegisterClick: () -> Unit = {},
    emailError: String? = null,
    showLoginHint: Boolean = false,
    onUserAgreementClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {}
) {
    // 同意用户协议复选框的状态（页面内部管理）
    var agreed by rememberSaveable { mutableStateOf(false) }
    // 尝试提交时未勾选协议的引导气泡显示状态，勾选协议时关闭
    var showAgreementTip by remember { mutableStateOf(false) }


    // 获取焦点管理器，用于点击按钮时清除所有焦点
    val focusManager = LocalFocusManager.current
    // Reading the text in composition makes this recompute as the user types. The invitation code
    // is left out because it is optional.
    val isFormFilled = email.text.isNotEmpty() &&
            captcha.text.isNotEmpty() &&
            password.text.isNotEmpty() &&
            confirmPassword.text.isNotEmpty()
    val theme = MyukoTheme

    // imePadding comes before verticalScroll, so the scroll viewport shrinks above the keyboard
    // and focused fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            // 处理键盘遮挡
            .imePadding()
            // 内容可滚动
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(theme.paddings.large),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 邮箱输入框
            EmailTextField(
                state = email,
                currentEmailSuffix = currentEmailSuffix,
                suggestedDomains = emailSuffixes,
                onEdit = onEmailSuffixSelected
            )
            if (emailError != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = theme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight with fill = false lets a long error message wrap to make room for the
                    // login link, while a short message does not stretch to push the link to the
                    // far edge.
                    InlineHelperText(
                        text = emailError,
                        modifier = Modifier.weight(weight = 1f, fill = false),
                        isError = true
                    )
                    if (showLoginHint) {
                        SingleText(
                            text = "去登录",
                            modifier = Modifier.padding(start = theme.paddings.small, top = 4.dp)
                                .testTag("register_email_to_login").clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    onClick = onLoginClick
                                ),
                            style = theme.typography.bodySmall,
                            color = theme.colorScheme.brandColor,
                            textDecoration = TextDecoration.Underline
                        )
                    }
                }
            }
            // The send button needs both a non-empty email and permission from sendCodeUiState;
            // its label also comes from that state, so the caller drives cooldowns.
            CaptchaTextField(
                captcha = captcha,
                buttonText = sendCodeUiState.buttonText,
                buttonEnabled = email.text.isNotEmpty() && sendCodeUiState.canSend,
                onSendClick = onSendCodeClick
            )

            // ===== 密码字段 =====
            PasswordTextField(
                password = password,
                placeholder = "请输入密码"
            )
            // ===== 密码字段 =====
            PasswordTextField(
                password = confirmPassword,
                placeholder = "请再次输入密码"
            )


        }
        Spacer(theme.paddings.large)
        // Derives the requirement text from the policy on every recomposition, so a changed policy
        // is shown without extra state.
        val passwordRequirementDescription = passwordPolicy.toRequirementDescription()
        Text(
            text = passwordRequirementDescription,
            style = theme.typography.labelLarge,
            color = theme.colorScheme.textAndIconColorAverage
        )
        Spacer(theme.paddings.huge)
        // ===== 邀请码输入框 =====
        InputTextField(
            state = invitationCode,
            placeholder = "请输入邀请码（非必填）"
        )
        Spacer(theme.paddings.giant)
        // ===== 注册按钮 =====
        UniversalButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                focusManager.clearFocus() // 清除所有焦点
                if (!agreed) {
                    // Only the tip is shown and registration is not attempted; the tip stays up
                    // until the box is checked.
                    showAgreementTip = true
                } else {
                    onRegisterClick()
                }
            },
            enabled = isFormFilled,
            isLoading = loading,
            contentPadding = PaddingValues(
                vertical = theme.paddings.mediumLarge,
                horizontal = theme.paddings.huge
            ),
            shape = theme.shapes.smallMedium
        ) {
            Text("注 册")
        }
        // ===== 已有账号链接 =====
        Spacer(theme.paddings.huge)
        // Only the second text carries the click handler; the first is a plain label.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // 登录文字链接
            SingleText(
                text = "已有账号？",
                color = theme.colorScheme.brandColor,
                style = theme.typography.bodyMedium
            )
            SingleText(
                text = "立即登录",
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onLoginClick
                ),
                color = theme.colorScheme.brandColor,
                style = theme.typography.bodyMedium,
                textDecoration = TextDecoration.Underline
            )
        }
        // ===== 底部：用户协议 =====
        androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
        // Holds the checkbox together with its popup anchor, next to the consent text.
        Row(
            modifier = Modifier.padding(vertical = theme.paddings.colossal),
            horizontalArrangement = Arrangement.spacedBy(theme.paddings.extraSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // This one size both sizes the checkbox and positions the popup below, so changing
                // it keeps the tip's arrow centred on the box.
                val checkboxSizeDp = 14.dp
                val arrowOffset = BubbleTooltipDefaults.ArrowOffset
                val arrowWidth = BubbleTooltipDefaults.ArrowWidth
                ICheckbox(
                    checked = agreed,
                    onCheckedChange = {
                        agreed = it
                        if (it) showAgreementTip = false
                    },
                    modifier = Modifier
                        .size(checkboxSizeDp)
                        .semantics { contentDescription = "同意用户协议和隐私政策" }
                )
                // With density 2, the 14.dp box is 28px, so its half is 14. If, for example,
                // arrowOffset were 12px and arrowWidth 16px, x = 14 - (12 + 8) = -6, moving the
                // popup 6px left so the arrow's centre meets the box centre; toInt truncates
                // toward zero.
                val density = LocalDensity.current
                // 气泡尖角在 Box 中的对齐偏移：x = checkboxSize/2 - (arrowOffset + arrowWidth/2)
                val popupOffsetX = with(density) {
                    (checkboxSizeDp.toPx() / 2f - (arrowOffset.toPx() + arrowWidth.toPx() / 2f)).toInt()
                }
                if (showAgreementTip) {
                    // The y offset is a fixed 8 pixels upward, not scaled by density.
                    AnchoredPopup(
                        anchorAlignment = Alignment.TopStart,
                        offset = IntOffset(x = popupOffsetX, y = -8)
                    ) {}
                }
            }
            // fill = false lets the text take only the width it needs and wrap beside the checkbox
            // instead of claiming the full remaining space.
            AgreementConsentText(
                onUserAgreementClick = onUserAgreementClick,
                onPrivacyPolicyClick = onPrivacyPolicyClick,
                modifier = Modifier
                    .weight(weight = 1f, fill = false)
                    .testTag("register_agreement_text")
            )
        }
    }


}


/**
 * Both links share one tag; the item string tells them apart. agreementLinkAt returns that item,
 * and the tap handler compares it against these two constants.
 */
private const val AgreementLinkTag = "agreement_link"
private const val AgreementLinkUserAgreement = "user_agreement"
private const val AgreementLinkPrivacyPolicy = "privacy_policy"

/**
 * Each push comes before the styled append and its pop comes after, so an annotation covers
 * exactly the bracketed title. "我已阅读并同意" is 7 chars, so the user-agreement range is offsets 7 to
 * 12, "和" is 13, the privacy range is 14 to 19, and the total length is 20.
 */
fun agreementConsentText(linkColor: androidx.compose.ui.graphics.Color): AnnotatedString {
    return buildAnnotatedString {
        append("我已阅读并同意")
        pushStringAnnotation(AgreementLinkTag, AgreementLinkUserAgreement)
        withStyle(SpanStyle(color = linkColor)) {
            append("《用户协议》")
        }
        // withStyle pops only its own style. Without this pop the annotation would stay open, and
        // "和" would be tagged as the user agreement.
        pop()
        append("和")
        pushStringAnnotation(AgreementLinkTag, AgreementLinkPrivacyPolicy)
        withStyle(SpanStyle(color = linkColor)) {
            append("《隐私政策》")
        }
        pop()
    }
}

/**
 * getOffsetForPosition returns the nearest caret offset, which is the index after the glyph when a
 * tap lands on its right half, so the glyphs at both rawOffset and rawOffset-1 are tried. The
 * bounding-box test rejects taps in margins or below the last line, where a nearest offset is
 * still reported. Example: a tap on the right half of 》 (offset 12) gives rawOffset 13; the box of
 * 和 misses, 12 hits, and the result is user_agreement.
 */
fun agreementLinkAt(
    text: AnnotatedString,
    layout: TextLayoutResult,
    position: Offset
): String? {
    // Empty text returns null before the layout is queried at all.
    if (text.isEmpty()) return null

    val rawOffset = layout.getOffsetForPosition(position)
    // The indices check drops -1 when rawOffset is 0, and also drops text.length for a tap past
    // the last glyph. The first candidate whose box holds the tap decides; if it carries no
    // annotation, null is returned without trying the other candidate.
    intArrayOf(rawOffset, rawOffset - 1).forEach { offset ->
        if (offset in text.indices && layout.getBoundingBox(offset).contains(position)) {
            // Querying a one-character range returns only annotations touching that glyph; link
            // ranges here do not overlap, so at most one matches.
            return text.getStringAnnotations(
                tag = AgreementLinkTag,
                start = offset,
                end = offset + 1
            ).firstOrNull()?.item
        }
    }

    // Reached when neither candidate glyph's box contains the tap.
    return null
}
