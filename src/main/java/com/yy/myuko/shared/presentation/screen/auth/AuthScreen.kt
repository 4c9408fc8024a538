/*
 * Builds the sign-in and sign-up screen. AuthScreen creates the view model, handles back presses
 * and side effects, and runs an EventRouter. It then hands a lazily built component description
 * and the current UI state to the dynamic layout system. AuthScaffold keeps every login and
 * register text field in saveable state and reconciles the login fields with remembered
 * credentials from the state: it fills the account, shows a mask for a stored password, and drops
 * that password once the account text changes. Taps become AuthAction or AuthUiEvent values built
 * from the field text. The form is composed one frame after the shell, and the page trace receives
 * timing calls along the way.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.layout
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.showSucceedIfTrue
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.invoke
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.AuthBackgroundIcon
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.screen.auth.component.AuthTitle
import com.yy.myuko.shared.presentation.screen.auth.component.LoginPage
import com.yy.myuko.shared.presentation.screen.auth.component.RegisterPage
import com.yy.myuko.shared.presentation.widget.dynamic.BackgroundBox
import com.yy.myuko.shared.presentation.widget.dynamic.GradientColorBackgroundBox
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * Because remember is keyed on the theme's icon colour, the vector is rebuilt only when that
 * colour changes; the page background colour is applied on top as the tint.
 */
@Composable
fun AuthBackgroundIcon() {
    val iconColor = MyukoTheme.colorScheme.textAndIconColorBg
    Icon(
        imageVector = remember(iconColor) {
            AppIcons.AuthBackgroundIcon(iconColor)
        },
        contentDescription = "AuthBackgroundIcon",
        tint = MyukoTheme.colorScheme.bgColorPage
    )
}

/**
 * The typed text lives in these saveable TextFieldStates and survives configuration changes
 * through TextFieldState.Saver. It reaches the view model only as arguments of the actions sent
 * through onAction, so nothing here is pushed to the state while the user types.
 */
@Composable
fun AuthScaffold(
    backgroundBox: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    loginSection: @Composable () -> Unit,
    registerSection: @Composable () -> Unit,
    state: AuthUiState,
    onEvent: (AuthUiEvent) -> Unit = {},
    onAction: (AuthAction) -> Unit = {}
) {
    val loginAccountState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val loginPasswordState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val registerEmailState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val registerPasswordState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val registerCodeState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val registerConfirmState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val registerInviteCodeState = rememberSaveable(saver = TextFieldState.Saver) {
        TextFieldState()
    }
    val loginPasswordFocusRequester = remember { FocusRequester() }
    // Starts from state.rememberedAccount at first composition only. Because it is saveable state,
    // later values of state.rememberedAccount do not replace it on recomposition; only the
    // late-credential and revision effects below reassign it.
    var rememberedAccountForPage by rememberSaveable {
        mutableStateOf(state.rememberedAccount)
    }
    // Whether a stored password may still be used for the remembered account. Editing the account
    // away from that account clears it, and nothing in this function sets it back except the two
    // credential effects.
    var rememberedPasswordAvailable by rememberSaveable {
        mutableStateOf(state.hasRememberedPassword)
    }
    // Holds a RememberedPasswordMode name: "Remembered", "Pending" or "Empty".
    var rememberedPasswordModeName by rememberSaveable {
        mutableStateOf(if (state.hasRememberedPassword) "Remembered" else "Empty")
    }
    // valueOf throws for any name that is not an enum constant, so every assignment to
    // rememberedPasswordModeName in this function uses one of the three constant names exactly.
    val rememberedPasswordMode = RememberedPasswordMode.valueOf(rememberedPasswordModeName)
    // Stays false until the initial account fill has run, so the account collector ignores changes
    // that happen before then.
    var accountInitialized by rememberSaveable { mutableStateOf(false) }
    // Set by any account edit after initialization or by any non-empty password text. It blocks
    // the late backfill from overwriting what the user typed.
    var loginInputEdited by rememberSaveable { mutableStateOf(false) }
    // Makes the late-credential backfill run at most once for this saved instance, even if the
    // loaded flag toggles again.
    var lateCredentialHandled by rememberSaveable { mutableStateOf(false) }
    // The last credential revision this saved instance applied. Kept as a Long and saved, so a
    // recreated composition does not re-apply the same revision.
    var handledCredentialRevision by rememberSaveable { mutableStateOf(0L) }
    // The form is not composed until this becomes true, one frame after the first composition.
    var formReady by rememberSaveable { mutableStateOf(false) }

    // Switches back to the masked mode only while a stored password is still available; otherwise
    // the mode is left as it is.
    fun restoreRememberedPassword() {
        if (rememberedPasswordAvailable) {
            rememberedPasswordModeName = "Remembered"
        }
    }

    val pageTrace = LocalAuthPageTrace.current
    // Waits for the first frame before setting formReady, so the shell with the back icon and
    // title is composed and drawn in one frame and the heavier form follows in the next. When
    // restored state already has formReady true, nothing happens.
    LaunchedEffect(Unit) {
        if (!formReady) {
            withFrameNanos {
                pageTrace?.formWaitFrame()
                formReady = true
                pageTrace?.formReadySet()
            }
        }
    }
    LaunchedEffect(Unit) {
        // The remembered account is only written into an empty field, so restored or typed text is
        // never overwritten. accountInitialized is set afterwards even when nothing was filled.
        val account = rememberedAccountForPage
        if (account != null && loginAccountState.text.isEmpty()) {
            loginAccountState.edit { replace(0, length, account) }
        }
        accountInitialized = true
    }
    LaunchedEffect(loginAccountState) {
        snapshotFlow { loginAccountState.text.toString() }
            .distinctUntilChanged()
            // The first value is the text already in the field (filled or restored), not an edit.
            .drop(1)
            .collect { account ->
                if (accountInitialized) {
                    loginInputEdited = true
                    if (rememberedPasswordAvailable && account != rememberedAccountForPage) {
                        rememberedPasswordAvailable = false
                        rememberedPasswordModeName = "Empty"
                        loginPasswordState.clearText()
                    }
                }
            }
    }
    // There is no drop(1) here: empty text is skipped, but a non-empty password restored with the
    // field also counts as an edit. Typing while the mask is shown moves the mode to Pending, so
    // the field's own text is shown instead of the mask.
    LaunchedEffect(loginPasswordState) {
        snapshotFlow { loginPasswordState.text.toString() }
            .distinctUntilChanged()
            .collect { password ->
                if (password.isNotEmpty()) {
                    loginInputEdited = true
                    if (rememberedPasswordAvailable && rememberedPasswordModeName == "Remembered") {
                        rememberedPasswordModeName = "Pending"
                    }
                }
            }
    }
    // Keyed on the loaded flag, so this runs when credentials arrive after the page is already
    // shown. It is marked handled even when there is no remembered account or the backfill
    // conditions fail, so a second load never fills the fields.
    LaunchedEffect(state.rememberedCredentialLoaded) {
        if (state.rememberedCredentialLoaded && !lateCredentialHandled) {
            state.rememberedAccount?.let { account ->
                if (
                    shouldBackfillRememberedCredential(
                        accountInput = loginAccountState.text,
                        passwordInput = loginPasswordState.text,
                        loginInputEdited = loginInputEdited,
                        rememberedAccountAlreadyShown = rememberedAccountForPage != null
                    )
                ) {
                    // These assignments come before the account edit below. When the account
                    // collector sees the new text, it then matches rememberedAccountForPage, and
                    // the stored password is not dropped.
                    rememberedAccountForPage = account
                    rememberedPasswordAvailable = state.hasRememberedPassword
                    rememberedPasswordModeName = if (state.hasRememberedPassword) {
                        "Remembered"
                    } else {
                        "Empty"
                    }
                    // This edit reaches the account collector, which marks loginInputEdited as
                    // true.
                    loginAccountState.edit { replace(0, length, account) }
                }
            }
            lateCredentialHandled = true
        }
    }
    // Revision 0 is the initial state and is ignored, as is a revision already handled by this
    // saved instance. Each later revision resets the remembered
    // account and password mode from state and always clears the password. The account text is
    // cleared only when there is no remembered account.
    LaunchedEffect(state.rememberedCredentialRevision) {
        if (
            state.rememberedCredentialRevision > 0 &&
            state.rememberedCredentialRevision.toLong() != handledCredentialRevision
        ) {
            rememberedAccountForPage = state.rememberedAccount
            rememberedPasswordAvailable = state.hasRememberedPassword
            rememberedPasswordModeName = if (state.hasRememberedPassword) {
                "Remembered"
            } else {
                "Empty"
            }
            loginPasswordState.clearText()
            if (state.rememberedAccount == null) {
                loginAccountState.clearText()
            }
            // Recorded before any focus wait, so the revision counts as handled even if this
            // coroutine is cancelled while waiting.
            handledCredentialRevision = state.rememberedCredentialRevision.toLong()
            if (state.shouldFocusRememberedPasswordInput) {
                // Focus can only be requested once the form has been composed.
                if (!formReady) {
                    // Suspends until the form is composed, then waits one more frame so the
                    // password field has attached loginPasswordFocusRequester. Requesting focus
                    // through a requester that is not attached to any node fails in Compose.
                    snapshotFlow { formReady }.first { it }
                    withFrameNanos { Unit }
                }
                loginPasswordFocusRequester.requestFocus()
            }
        }
    }
    // Falls back to an empty suffix when the index is out of range. For example, index 2 with two
    // suffixes, or an empty suffix list, yields "".
    val emailSuffix = state.emailSuffixes.getOrElse(state.registerEmailSuffixIndex) { "" }
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        backgroundBox()
        Box(
            modifier = Modifier
                .windowInsetsPadding(MyukoWindowInsets.systemBars)
                .padding(horizontal = MyukoTheme.paddings.huge),
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = MyukoTheme.paddings.giant),
                contentAlignment = Alignment.TopStart
            ) {
                icon()
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The back arrow sends NavigatePopBack, which AuthScreen's router maps to the same
                // handler as the system back gesture: Register returns to Login, Login leaves the
                // screen.
                Icon(
                    imageVector = AppIcons.Return,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(vertical = MyukoTheme.paddings.huge)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = {
                                onEvent(AuthUiEvent.NavigatePopBack)
                            }
                        ),
                    tint = MyukoTheme.colorScheme.textAndIconColorPrimary
                )
                Spacer(Modifier.height(MyukoTheme.paddings.massive))
                // A title config supplied in the state replaces the built-in title section for
                // that tab. A null config falls back to the section passed in.
                when (state.currentTab) {
                    AuthTabUiState.Login -> {
                        state.loginTitleConfig?.let { config ->
                            AuthTitle(config)
                        } ?: loginSection()
                    }

                    AuthTabUiState.Register -> {
                        state.registerTitleConfig?.let { config ->
                            AuthTitle(config)
                        } ?: registerSection()
                    }
                }
                Spacer(Modifier.height(MyukoTheme.paddings.giant))
                // The layout and draw modifiers only report to the page trace. They measure the
                // child with the given constraints and place it at its own size at the origin, so
                // the form's layout is unchanged.
                if (formReady) {
                    Box(
                        modifier = Modifier
                            .layout { measurable, constraints ->
                                pageTrace?.formMeasureBegin()
                                val placeable = measurable.measure(constraints)
                                pageTrace?.formMeasureEnd()
                                layout(placeable.width, placeable.height) {
                                    pageTrace?.formPlaced()
                                    placeable.place(0, 0)
                                }
                            }
                            .drawWithContent {
                                pageTrace?.formDrawBegin()
                                drawContent()
                                pageTrace?.formDrawEnd()
                                pageTrace?.formFirstDraw()
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        pageTrace?.formComposeBegin()
                        when (state.currentTab) {
                            AuthTabUiState.Login -> {
                                val isSubmitting = state.isSubmitting
                                // The mask string is passed only while a stored password exists
                                // and the mode is Remembered. In Pending or Empty mode, null is
                                // passed.
                                val passwords = if (
                                    rememberedPasswordAvailable &&
                                    rememberedPasswordMode == RememberedPasswordMode.Remembered
                                ) {
                                    "••••••••"
                                } else {
                                    null
                                }
                                // The error is checked against a key built from both current field
                                // values, so a change to either field produces a new key for
                                // isShownFor to accept or reject.
                                val loginErrorMessage = state.loginPasswordError?.takeIf { error ->
                                    val accountValue = loginAccountState.text.toString()
                                    val passwordValue = loginPasswordState.text.toString()
                                    error.isShownFor(loginInputKey(accountValue, passwordValue))
                                }?.message
                                AuthScreenWidgets.LoginPage(
                                    loginAccountState,
                                    loginPasswordState,
                                    isSubmitting,
                                    rememberedPasswordAvailable,
                                    passwords,
                                    loginPasswordFocusRequester,
                                    { focused ->
                                        if (
                                            focused &&
                                            rememberedPasswordAvailable &&
                                            rememberedPasswordModeName == "Remembered"
                                        ) {
                                            rememberedPasswordModeName = "Pending"
                                        } else if (
                                            !focused &&
                                            rememberedPasswordAvailable &&
                                            rememberedPasswordModeName == "Pending" &&
                                            loginPasswordState.text.isEmpty()
                                        ) {
                                            restoreRememberedPassword()
                                        }
                                    },
                                    {
                                        loginPasswordState.clearText()
                                        rememberedPasswordModeName = "Pending"
                                        loginPasswordFocusRequester.requestFocus()
                                    },
                                    {
                                        onAction(AuthAction.SelectTab(AuthTabUiState.Register))
                                    },
                                    {
                                        onEvent(AuthUiEvent.ForgetPasswordClicked)
                                    },
                                    {
                                        // For example, with remembered account "u" and a stored
                                        // password, submitting "u" with an empty password field
                                        // sends SubmitLogin("u", "", true). Typing "pw" instead
                                        // sends SubmitLogin("u", "pw", false). In Remembered mode
                                        // the field itself is empty while the mask shows, so this
                                        // case applies.
                                        val account = loginAccountState.text.toString()
                                        val password = loginPasswordState.text.toString()
                                        // An empty password with the remembered account signs in with the stored one.
                                        val useRememberedPassword = rememberedPasswordAvailable &&
                                            rememberedAccountForPage == account &&
                                            password.isEmpty()
                                        onAction(
                                            AuthAction.SubmitLogin(
                                                account,
                                                if (useRememberedPassword) "" else password,
                                                useRememberedPassword
                                            )
                                        )
                                    },
                                    loginErrorMessage
                                )
                            }

                            AuthTabUiState.Register -> {
                                val sendCodeUiState = state.sendCodeUiState
                                val emailSuffixes = state.emailSuffixes
                                val passwordPolicy: PasswordPolicy = state.passwordPolicy
                                val isSubmitting = state.isSubmitting
                                // The email error is shown only while isShownFor accepts the
                                // current email text.
                                val registerErrorMessage = state.registerEmailError
                                    ?.takeIf { error -> error.isShownFor(registerEmailState.text.toString()) }
                                    ?.message
                                AuthScreenWidgets.RegisterPage(
                                    registerEmailState,
                                    registerPasswordState,
                                    registerCodeState,
                                    registerConfirmState,
                                    registerInviteCodeState,
                                    sendCodeUiState,
                                    emailSuffix,
                                    emailSuffixes,
                                    passwordPolicy,
                                    isSubmitting,
                                    { index ->
                                        onAction(AuthAction.ChangeEmailSuffixIndex(index))
                                    },
                                    {
                                        // The field is normalized before the captcha request, but
                                        // the action carries the text that was read before the
                                        // rewrite.
                                        val email = registerEmailState.text.toString()
                                        synchronizeRegisterEmailInput(
                                            emailInput = registerEmailState,
                                            rawEmailInput = email,
                                            emailSuffixes = state.emailSuffixes,
                                            selectedSuffixIndex = state.registerEmailSuffixIndex
                                        )
                                        onAction(AuthAction.SendCaptcha(email))
                                    },
                                    {
                                        onAction(AuthAction.SelectTab(AuthTabUiState.Login))
                                    },
                                    {
                                        val email = registerEmailState.text.toString()
                                        synchronizeRegisterEmailInput(
                                            emailInput = registerEmailState,
                                            rawEmailInput = email,
                                            emailSuffixes = state.emailSuffixes,
                                            selectedSuffixIndex = state.registerEmailSuffixIndex
                                        )
                                        onAction(
                                            AuthAction.SubmitRegister(
                                                email,
                                                registerPasswordState.text.toString(),
                                                registerCodeState.text.toString(),
                                                registerConfirmState.text.toString(),
                                                registerInviteCodeState.text.toString()
                                            )
                                        )
                                    },
                                    registerErrorMessage,
                                    state.registerEmailError?.toLogin ?: false,
                                    {
                                        // AuthScreen forwards the flag as toAgreement's argument:
                                        // false here for this link, true for the privacy link
                                        // below.
                                        onEvent(AuthUiEvent.AgreementClicked(false))
                                    },
                                    {
                                        onEvent(AuthUiEvent.AgreementClicked(true))
                                    }
                                )
                            }
                        }
                        pageTrace?.formComposeEnd()
                    }
                }
            }
        }
    }
}

/**
 * A static local that defaults to null, so AuthScaffold composed without AuthScreen skips every
 * trace call through the safe calls. The provided value is a single remembered instance and does
 * not change.
 */
private val LocalAuthPageTrace = staticCompositionLocalOf<AuthPageTrace?> { null }

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AuthScreen(
    initialTab: AuthTabUiState = AuthTabUiState.Login,
    onAuthSuccess: () -> Unit,
    onBack: () -> Unit = {},
    toForgetPassword: () -> Unit = {},
    toAgreement: (Boolean) -> Unit = {}
) {
    // Created once when the screen enters composition, so composeStart and traceOrigin are
    // reported once, not on each recomposition.
    val pageTrace = remember {
        AuthPageTrace.create().also { trace ->
            trace.composeStart()
            trace.traceOrigin()
        }
    }
    // The remember block makes onAuthPageOpened run once per entry into composition.
    remember {
        LoginPagePreheater.process.onAuthPageOpened()
    }
    pageTrace.vmCreateStart()
    // The factory lambda runs only when no AuthViewModel is stored for the current owner. A
    // recreated screen reuses the stored one, and the trace timings around it then cover only the
    // lookup.
    val viewModel = viewModel {
        AuthViewModel()
    }
    pageTrace.vmCreateEnd()
    // -1 marks that no timing is wanted. Otherwise the start time is taken in milliseconds just
    // before the state is first collected and reported right after.
    val stateInitStart = if (pageTrace.vmStateInitPending) pageTrace.nowMillis() else -1L
    val uiState by viewModel.stateCollectAsStateWithLifecycle()
    if (stateInitStart >= 0L) {
        pageTrace.vmStateInit(pageTrace.nowMillis() - stateInitStart)
    }
    val toaster = LocalToaster.current
    val eventRouter = remember { EventRouter() }
    // handleBack is captured by BackHandler and by the router collector, which starts once.
    // rememberUpdatedState lets both read the current tab, not the tab at first composition.
    val currentTab by rememberUpdatedState(uiState.currentTab)
    val handleBack: () -> Unit = {
        if (currentTab == AuthTabUiState.Register) {
            viewModel.invoke(AuthAction.SelectTab(AuthTabUiState.Login))
        } else {
            onBack()
        }
    }
    BackHandler(onBack = handleBack)
    // Only a non-Login tab is sent. The effect runs again if initialTab changes.
    LaunchedEffect(initialTab) {
        if (initialTab != AuthTabUiState.Login) {
            viewModel.invoke(AuthAction.SelectTab(initialTab))
        }
    }
    // Messages go to the toaster with their success flag. NavigateToMain hands control to the
    // caller through onAuthSuccess.
    viewModel.collectSideEffects { sideEffect ->
        when (sideEffect) {
            is AuthEffect.ShowMessage -> {
                toaster.showSucceedIfTrue(sideEffect.message, sideEffect.succeed)
            }

            is AuthEffect.NavigateToMain -> {
                onAuthSuccess()
            }
        }
    }
    LaunchedEffect(Unit) {
        // One collector for the screen's lifetime. Navigation events call the lambdas passed in,
        // AuthAction values go straight to the view model, and any other event type is ignored.
        eventRouter.collectAll().collect { authEvent ->
            when (authEvent) {
                AuthUiEvent.NavigatePopBack -> handleBack()
                AuthUiEvent.ForgetPasswordClicked -> toForgetPassword()
                is AuthUiEvent.AgreementClicked -> toAgreement(authEvent.privacy)
                is AuthAction -> viewModel.invoke(authEvent)
                else -> Unit
            }
        }
    }
    // Reports the first eight frames to the page trace.
    LaunchedEffect(pageTrace) {
        repeat(8) { index ->
            withFrameNanos {
                pageTrace.frameTick(index)
            }
        }
    }
    // The outer box reports shell drawing to the trace around its content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawWithContent {
                pageTrace.shellDrawBegin()
                drawContent()
                pageTrace.shellDrawEnd()
                pageTrace.firstDraw()
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Makes the trace reachable by AuthScaffold through LocalAuthPageTrace without passing it
        // as a parameter.
        CompositionLocalProvider(
            LocalAuthPageTrace provides pageTrace
        ) {
            // The registering block names the components this node may use. The binding exposes
            // uiState under the key "authState", and eventRouter receives the events the
            // components raise.
            AuthScreenComponentNode(
                registering = {
                    AuthScaffold()
                    AuthBackgroundIcon()
                    AuthTitle()
                    BackgroundBox()
                },
                binding = {
                    set("authState", uiState)
                },
                router = eventRouter
            )
        }
    }
}

/**
 * Built once on first access because of lazy, and the same description is shared by every
 * AuthScreen. The two title sections differ only in their subtitle segments.
 */
val AuthScreenComponentNode by lazy {
    ComponentTypes.run {
        ComponentBuilder.run {
            AuthScaffold(
                icon = AuthBackgroundIcon(),
                backgroundBox = GradientColorBackgroundBox(),
                loginSection = AuthTitle(
                    mainTitleLines = listOf("登录注册，", "解锁你的专属影视世界"),
                    subTitleSegments = mapOf(
                        "立即登录，轻松完成任务，" to false,
                        "免费会员" to true,
                        "马上到手～" to false
                    ),
                    showDecorIcon = true
                ),
                registerSection = AuthTitle(
                    mainTitleLines = listOf("登录注册，", "解锁你的专属影视世界"),
                    subTitleSegments = mapOf(
                        "新用户注册，解锁" to false,
                        "更多专属权益" to true,
                        "，畅享海量好片～" to false
                    ),
                    showDecorIcon = true
                )
            )
        }
    }
}

/**
 * Backfill is allowed only on an untouched page. With both fields empty, no edits and no
 * remembered account shown, the result is true; one typed character in either field, or an account
 * already shown, makes it false.
 */
internal fun shouldBackfillRememberedCredential(
    accountInput: CharSequence,
    passwordInput: CharSequence,
    loginInputEdited: Boolean,
    rememberedAccountAlreadyShown: Boolean
): Boolean {
    return accountInput.isEmpty() &&
        passwordInput.isEmpty() &&
        !loginInputEdited &&
        !rememberedAccountAlreadyShown
}

// When the typed email carries its own suffix, only the prefix is kept in the field.
private fun synchronizeRegisterEmailInput(
    emailInput: TextFieldState,
    rawEmailInput: String,
    emailSuffixes: List<String>,
    selectedSuffixIndex: Int
) {
    val resolution = resolveRegisterEmail(
        rawEmailInput,
        emailSuffixes,
        selectedSuffixIndex
    )
    // Any resolution that is not Ready, or is Ready without an explicit suffix, returns early and
    // leaves the field as typed.
    val resolvedPrefix = (resolution as? RegisterEmailResolution.Ready)
        ?.takeIf(RegisterEmailResolution.Ready::hasExplicitSuffix)
        ?.emailPrefix
        ?: return
    // Replaces the whole field text with the prefix, so the suffix chooser supplies the domain
    // from then on.
    emailInput.edit { replace(0, length, resolvedPrefix) }
}

/** How the login page shows a remembered password: masked, being replaced, or not there. */
internal enum class RememberedPasswordMode { Remembered, Pending, Empty }

/** The key a login field error is raised for: the account and password it was shown with. */
internal fun loginInputKey(account: String, password: String): String = "$account\n$password"
