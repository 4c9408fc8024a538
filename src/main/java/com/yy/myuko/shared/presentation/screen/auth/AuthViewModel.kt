/*
 * Runs the login and registration screen as a FlowRedux state machine with the single state type
 * AuthUiState. On entering that state, separate onEnter blocks load the remembered credential, the
 * password policy and the email suffix list, and a collector loads the register title config; each
 * merges its result into the current state. User actions mostly stage work: SubmitLogin and
 * SubmitRegister set isSubmitting and submitRequest, and SendCaptcha moves sendCodeUiState to
 * Sending. The condition blocks added by handleSubmitRequests and handleSendCodeState react to
 * those flags and call the use cases. Each submit path that reaches the use cases ends by clearing
 * isSubmitting and submitRequest, which re-opens the submit actions, while messages and navigation
 * leave through poseEffect.
 */
package com.yy.myuko.shared.presentation.screen.auth

import arrow.core.getOrElse
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.InStateBuilder
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.AuthTitleConfig
import com.yy.myuko.shared.domain.auth.model.AuthTitleDefaults
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.auth.usecase.GetEmailSuffixesUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetRegisterTitleConfigUseCase
import com.yy.myuko.shared.domain.auth.usecase.LoginUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.auth.usecase.RegisterUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.login.AccountNoticeOverlay
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * credentialReadDispatcher is used only by readRememberedCredentialOffMain. Every other dependency
 * comes from Koin through inject delegates, so Koin must be started before the state machine first
 * touches them.
 */
class AuthViewModel(
    private val credentialReadDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : StateMachineMviViewModel<AuthUiState, AuthAction, AuthEffect>(), KoinComponent {

    private val loginUserUseCase: LoginUserUseCase by inject()
    private val registerUserUseCase: RegisterUserUseCase by inject()
    private val sendVerifyCodeUseCase: SendVerifyCodeUseCase by inject()
    private val getEmailSuffixesUseCase: GetEmailSuffixesUseCase by inject()
    private val getRegisterTitleConfigUseCase: GetRegisterTitleConfigUseCase by inject()
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase by inject()
    private val observeLoginStateUseCase: ObserveLoginStateUseCase by inject()
    private val rememberedCredentialStore: RememberedCredentialStore by inject()
    private val bindEmailOverlay: BindEmailOverlay by inject()
    private val accountNoticeOverlay: AccountNoticeOverlay by inject()
    /**
     * Created once per view model; it only receives the timing and outcome of the
     * remembered-credential read.
     */
    private val pageTrace = AuthPageTrace.create()

    override val initialize: FlowReduxStateMachineFactory<AuthUiState, AuthAction>.() -> Unit = {
        initializeWith {
            // Starts with four suffixes so the register email picker has options before
            // GetEmailSuffixesUseCase answers; the third onEnter replaces them only with a
            // non-empty list.
            AuthUiState(emailSuffixes = listOf("@gmail.com", "@yahoo.com", "@outlook.com", "@qq.com"))
        }
    }

    override val spec: FlowReduxBuilder<AuthUiState, AuthAction>.() -> Unit = {
        inState<AuthUiState> {
            // The store read happens on credentialReadDispatcher, but the merge happens inside
            // mutate against the latest state. rememberedCredentialLoaded becomes true in both
            // branches, so the UI can tell the read has finished even when nothing was stored.
            onEnter { state ->
                val rememberedCredential = readRememberedCredentialOffMain()
                state.mutate {
                    // A newer credential revision already exists, so the stored one is not applied.
                    if (it.rememberedCredentialRevision > 0) {
                        // Only the loaded flag changes, so rememberedAccount and
                        // hasRememberedPassword keep their newer values.
                        it.copy(rememberedCredentialLoaded = true)
                    } else {
                        // A null credential leaves rememberedAccount null and
                        // hasRememberedPassword false, because null == true evaluates to false.
                        it.copy(
                            rememberedAccount = rememberedCredential?.account,
                            hasRememberedPassword = rememberedCredential?.hasPassword == true,
                            rememberedCredentialLoaded = true,
                        )
                    }
                }
            }

            // The policy is fetched once per entry into the state and stored exactly as returned.
            onEnter { state ->
                val passwordPolicy = getPasswordPolicyUseCase(true)
                state.mutate {
                    it.copy(passwordPolicy = passwordPolicy)
                }
            }

            // A failed call (getOrNull gives null) and an empty list both end in noChange, which
            // keeps the default suffixes. Otherwise the selected index is clamped to the new list.
            // For example, index 3 with a new list of two suffixes becomes 1. lastIndex is at
            // least 0 here because empty lists are filtered out first.
            onEnter { state ->
                getEmailSuffixesUseCase()
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { emailSuffixes ->
                        state.mutate { current ->
                            current.copy(
                                emailSuffixes = emailSuffixes,
                                registerEmailSuffixIndex = current.registerEmailSuffixIndex.coerceIn(0, emailSuffixes.lastIndex),
                            )
                        }
                    }
                    ?: state.noChange()
            }

            // The flow emits exactly once, so a single title config is collected; a null result
            // falls back to AuthTitleDefaults.register. The collection is cancelled if the state
            // is left before it finishes.
            collectWhileInState(flow<AuthTitleConfig?> { emit(getRegisterTitleConfigUseCase()) }) { state, titleConfig ->
                state.mutate {
                    it.copy(registerTitleConfig = titleConfig ?: AuthTitleDefaults.register)
                }
            }

            on<AuthAction.SelectTab>(ExecutionPolicy.CancelPrevious) { state, action ->
                if (state.snapshot.isSubmitting) {
                    // Tab switches are ignored while a submit is running, so the visible tab stays
                    // the one that started the request.
                    state.noChange()
                } else {
                    state.mutate {
                        it.copy(currentTab = action.tab)
                    }
                }
            }

            // Suffix changes and captcha requests are handled only while the Register tab is
            // current; on any other tab these actions are dropped.
            condition({ it.currentTab == AuthTabUiState.Register }) {
                // Picking a suffix clears the email error, because that error may refer to the
                // previously selected suffix.
                on<AuthAction.ChangeEmailSuffixIndex>(ExecutionPolicy.CancelPrevious) { state, action ->
                    state.mutate {
                        it.copy(
                            registerEmailSuffixIndex = action.index,
                            registerEmailError = null,
                        )
                    }
                }

                on<AuthAction.SendCaptcha>(ExecutionPolicy.CancelPrevious) { state, action ->
                    if (state.snapshot.sendCodeUiState !is SendCodeUiState.Ready) {
                        state.noChange()
                    } else {
                        // resolveRegisterEmail combines the typed text with the suffix list and
                        // the selected index. Empty input does nothing. UnsupportedSuffix sets a
                        // field error keyed to the raw input. Ready starts the send.
                        when (val resolution = resolveRegisterEmail(
                            action.email,
                            state.snapshot.emailSuffixes,
                            state.snapshot.registerEmailSuffixIndex,
                        )) {
                            RegisterEmailResolution.Empty -> state.noChange()
                            RegisterEmailResolution.UnsupportedSuffix -> state.mutate {
                                it.copy(
                                    registerEmailError = AuthFieldError(
                                        message = "暂不支持此邮箱后缀",
                                        fieldKey = action.email,
                                    ),
                                )
                            }
                            is RegisterEmailResolution.Ready -> state.mutate {
                                // Switching to Sending with a non-blank sendCodeEmail is what
                                // opens the condition in handleSendCodeState. When the user typed
                                // a suffix explicitly, the input key is the prefix rather than the
                                // full text. A suffixIndex found by the resolution replaces the
                                // current selection; otherwise the selection is kept.
                                it.copy(
                                    registerEmailSuffixIndex = resolution.suffixIndex ?: it.registerEmailSuffixIndex,
                                    sendCodeUiState = SendCodeUiState.Sending,
                                    sendCodeEmail = resolution.email,
                                    sendCodeInputKey = if (resolution.hasExplicitSuffix) {
                                        resolution.emailPrefix
                                    } else {
                                        action.email
                                    },
                                    registerEmailError = null,
                                )
                            }
                        }
                    }
                }
            }

            // Submit actions are accepted only when nothing is staged. The isSubmitting check
            // inside each handler repeats the first half of this condition.
            condition({
                !it.isSubmitting && it.submitRequest == null
            }) {
                on<AuthAction.SubmitLogin>(ExecutionPolicy.CancelPrevious) { state, action ->
                    if (state.snapshot.isSubmitting) {
                        state.noChange()
                    } else {
                        state.mutate {
                            // When the remembered credential is used, the typed password is
                            // replaced by an empty string and only the flag is forwarded to
                            // loginUserUseCase. Any earlier password error is cleared as well.
                            it.copy(
                                isSubmitting = true,
                                submitRequest = AuthSubmitRequest.Login(
                                    account = action.account,
                                    password = if (action.usedRememberedCredential) "" else action.password,
                                    usedRememberedCredential = action.usedRememberedCredential,
                                ),
                                loginPasswordError = null,
                            )
                        }
                    }
                }

                on<AuthAction.SubmitRegister>(ExecutionPolicy.CancelPrevious) { state, action ->
                    if (state.snapshot.isSubmitting) {
                        state.noChange()
                    } else {
                        // Uses the same email resolution as SendCaptcha, so an unsupported suffix
                        // shows the same field error and never sets isSubmitting.
                        when (val resolution = resolveRegisterEmail(
                            action.email,
                            state.snapshot.emailSuffixes,
                            state.snapshot.registerEmailSuffixIndex,
                        )) {
                            RegisterEmailResolution.Empty -> state.noChange()
                            RegisterEmailResolution.UnsupportedSuffix -> state.mutate {
                                it.copy(
                                    registerEmailError = AuthFieldError(
                                        message = "暂不支持此邮箱后缀",
                                        fieldKey = action.email,
                                    ),
                                )
                            }
                            is RegisterEmailResolution.Ready -> state.mutate {
                                // Setting isSubmitting and submitRequest together closes the idle
                                // condition and opens the one in handleSubmitRequests, whose
                                // onEnter performs the registration. The resolved full email is
                                // sent, not the raw input.
                                it.copy(
                                    isSubmitting = true,
                                    registerEmailSuffixIndex = resolution.suffixIndex ?: it.registerEmailSuffixIndex,
                                    submitRequest = AuthSubmitRequest.Register(
                                        resolution.email,
                                        action.captcha,
                                        action.password,
                                        action.confirmPassword,
                                        action.invitationCode,
                                    ),
                                    registerEmailError = null,
                                )
                            }
                        }
                    }
                }
            }

            // These helpers add condition blocks keyed on the flags staged above: one reacts to a
            // pending submitRequest, the other to a staged send-code email.
            handleSubmitRequests()
            handleSendCodeState()
        }
    }

    /**
     * Runs the shared send-code machine while the Register tab is current, the send state is not
     * Ready, and an email is staged. When the machine writes a Ready state back, sendCodeEmail is
     * cleared, which makes the condition false and stops the block.
     */
    private fun InStateBuilder<AuthUiState, AuthUiState, AuthAction>.handleSendCodeState() {
        condition({
            it.currentTab == AuthTabUiState.Register &&
                it.sendCodeUiState !is SendCodeUiState.Ready &&
                !it.sendCodeEmail.isNullOrBlank()
        }) {
            // The arguments are, in order: a supplier for the email to send to, the code type, the
            // use case that sends the code, a callback that turns messages into ShowMessage
            // effects, and a reader and a writer for sendCodeUiState.
            startSendCodeStateMachine(
                { sendCodeEmail.orEmpty() },
                CodeType.Register,
                sendVerifyCodeUseCase,
                { message, isError, isLong -> poseEffect(AuthEffect.ShowMessage(message, isError, isLong)) },
                { sendCodeUiState },
                { sendCodeState ->
                    val emailRegistered = sendCodeState as? SendCodeUiState.Ready.EmailRegistered
                    // EmailRegistered is stored as Ready.Idle together with a field error that has
                    // toLogin set and is keyed by sendCodeInputKey; other states pass through
                    // unchanged. For example, Sending keeps sendCodeEmail, while Ready.Idle clears
                    // it. Without EmailRegistered, the existing registerEmailError is kept.
                    copy(
                        sendCodeUiState = emailRegistered?.let { SendCodeUiState.Ready.Idle } ?: sendCodeState,
                        sendCodeEmail = if (sendCodeState !is SendCodeUiState.Ready) sendCodeEmail else null,
                        registerEmailError = emailRegistered?.let {
                            AuthFieldError(
                                message = it.message,
                                fieldKey = sendCodeInputKey.orEmpty(),
                                toLogin = true,
                            )
                        } ?: registerEmailError,
                    )
                },
            )
        }
    }

    /**
     * Active only while a request is staged. Its onEnter runs once per entry, and every non-null
     * branch resets both fields, which closes the condition so that a later submit enters it
     * again.
     */
    private fun InStateBuilder<AuthUiState, AuthUiState, AuthAction>.handleSubmitRequests() {
        condition({
            it.isSubmitting && it.submitRequest != null
        }) {
            onEnter { state ->
                when (val request = state.snapshot.submitRequest) {
                    is AuthSubmitRequest.Login -> {
                        // A failed login call resets the submit flags and shows the throwable's
                        // message, or a fixed fallback when that message is null.
                        val loginResult = loginUserUseCase(
                            account = request.account,
                            pwd = request.password,
                            usedRememberedCredential = request.usedRememberedCredential,
                        ).getOrElse { throwable ->
                            return@onEnter state.mutate {
                                it.copy(isSubmitting = false, submitRequest = null)
                            }.also {
                                poseEffect(AuthEffect.ShowMessage(throwable.message ?: "请求失败"))
                            }
                        }

                        // A successful call without data is also treated as a failure; it shows
                        // the server msg, or the fallback when msg is blank.
                        val loginData = loginResult.data ?: return@onEnter state.mutate {
                            it.copy(isSubmitting = false, submitRequest = null)
                        }.also {
                            poseEffect(AuthEffect.ShowMessage(loginResult.msg.ifBlank { "请求失败" }))
                        }

                        // Login state is dispatched by each outcome below, except the step that
                        // clears the login state.

                        when (val loginOutcome = parseLoginOutcome(loginData)) {
                            LoginOutcome.LoggedInWithPassword -> {
                                // The login state is dispatched before the submit flags are reset;
                                // the notice overlay is then told about the login, and the screen
                                // navigates to main.
                                observeLoginStateUseCase.dispatchSetLoginState(loginData)
                                state.mutate {
                                    it.copy(isSubmitting = false, submitRequest = null)
                                }.also {
                                    accountNoticeOverlay.onLoginSucceeded()
                                    poseEffect(AuthEffect.NavigateToMain)
                                }
                            }

                            is LoginOutcome.RegisterRequired -> {
                                // For RegisterRequired, AuthRegisterFlowPolicy picks one of three
                                // next steps. Most of their messages come from AuthLoginMessages,
                                // with the same two fallback texts passed in each time.
                                when (val nextStep = AuthRegisterFlowPolicy.resolveRequiredLoginStep(loginOutcome)) {
                                    is AuthRegisterFlowPolicy.RequiredLoginStep.BindEmail -> {
                                        // The user stays logged in, and the bind-email overlay
                                        // opens with the source carried by the step.
                                        observeLoginStateUseCase.dispatchSetLoginState(loginData)
                                        state.mutate {
                                            it.copy(isSubmitting = false, submitRequest = null)
                                        }.also {
                                            accountNoticeOverlay.onLoginSucceeded()
                                            bindEmailOverlay.show(nextStep.source)
                                            poseEffect(
                                                AuthEffect.ShowMessage(
                                                    AuthLoginMessages.resolveLoginMessage(
                                                        registerRequired = loginOutcome,
                                                        defaultMessage = "请先完成邮箱注册",
                                                        bindEmailMessage = "请先绑定注册邮箱",
                                                    ),
                                                ),
                                            )
                                        }
                                    }

                                    is AuthRegisterFlowPolicy.RequiredLoginStep.RequestNoticeConfirmation -> {
                                        // The login state is dispatched before the notice check is
                                        // awaited. Every check result resets the submit flags;
                                        // only CheckFailed shows the check's error message instead
                                        // of the registration message.
                                        observeLoginStateUseCase.dispatchSetLoginState(loginData)
                                        val checkResult = checkRequiredAccountNotice(accountNoticeOverlay)
                                        when (checkResult) {
                                            is AccountNoticeCheckResult.RequestShown -> {
                                                state.mutate {
                                                    it.copy(isSubmitting = false, submitRequest = null)
                                                }.also {
                                                    poseEffect(
                                                        AuthEffect.ShowMessage(
                                                            AuthLoginMessages.resolveLoginMessage(
                                                                registerRequired = loginOutcome,
                                                                defaultMessage = "请先完成邮箱注册",
                                                                bindEmailMessage = "请先绑定注册邮箱",
                                                            ),
                                                        ),
                                                    )
                                                }
                                            }

                                            is AccountNoticeCheckResult.CheckFailed -> {
                                                state.mutate {
                                                    it.copy(isSubmitting = false, submitRequest = null)
                                                }.also {
                                                    poseEffect(AuthEffect.ShowMessage(checkResult.error.message))
                                                }
                                            }

                                            AccountNoticeCheckResult.NoticeNotRequired -> {
                                                state.mutate {
                                                    it.copy(isSubmitting = false, submitRequest = null)
                                                }.also {
                                                    poseEffect(
                                                        AuthEffect.ShowMessage(
                                                            AuthLoginMessages.resolveLoginMessage(
                                                                registerRequired = loginOutcome,
                                                                defaultMessage = "请先完成邮箱注册",
                                                                bindEmailMessage = "请先绑定注册邮箱",
                                                            ),
                                                        ),
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // The only step that does not dispatch the login state. It
                                    // hides the bind-email overlay and marks the notice overlay
                                    // unauthenticated.
                                    AuthRegisterFlowPolicy.RequiredLoginStep.ClearLoginStateAndShowMessage -> {
                                        state.mutate {
                                            it.copy(isSubmitting = false, submitRequest = null)
                                        }.also {
                                            bindEmailOverlay.hide()
                                            accountNoticeOverlay.onUnauthenticated()
                                            poseEffect(
                                                AuthEffect.ShowMessage(
                                                    AuthLoginMessages.resolveLoginMessage(
                                                        registerRequired = loginOutcome,
                                                        defaultMessage = "请先完成邮箱注册",
                                                        bindEmailMessage = "请先绑定注册邮箱",
                                                    ),
                                                ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    is AuthSubmitRequest.Register -> {
                        // A blank invitation code is sent as null, and the nickname is always
                        // null. A failed registration resets the flags and shows the throwable's
                        // message, or a fixed fallback.
                        registerUserUseCase(
                            RegisterInput(
                                email = request.email,
                                captcha = request.captcha,
                                password = request.password,
                                confirmPassword = request.confirmPassword,
                                nickname = null,
                                invitationCode = request.invitationCode.ifBlank { null },
                            ),
                        ).getOrElse { throwable ->
                            val message = throwable.message ?: "注册失败"
                            return@onEnter state.mutate {
                                it.copy(isSubmitting = false, submitRequest = null)
                            }.also {
                                poseEffect(AuthEffect.ShowMessage(message))
                            }
                        }

                        // After registering, the view model logs in with the email and password
                        // without the remembered-credential flag. A failed login here still
                        // reports registration success with a manual-login message instead of an
                        // error.
                        val loginResult = loginUserUseCase(
                            account = request.email,
                            pwd = request.password,
                        ).getOrElse {
                            return@onEnter state.mutate {
                                it.copy(isSubmitting = false, submitRequest = null)
                            }.also {
                                poseEffect(AuthEffect.ShowMessage("注册成功，请手动登录"))
                            }
                        }

                        // Unlike the login path, null data here is not treated as an error; the
                        // same manual-login message is shown.
                        val loginData = loginResult.data
                        if (loginData != null) {
                            observeLoginStateUseCase.dispatchSetLoginState(loginData)
                            state.mutate {
                                it.copy(isSubmitting = false, submitRequest = null)
                            }.also {
                                accountNoticeOverlay.onLoginSucceeded()
                                poseEffect(AuthEffect.NavigateToMain)
                            }
                        } else {
                            state.mutate {
                                it.copy(isSubmitting = false, submitRequest = null)
                            }.also {
                                poseEffect(AuthEffect.ShowMessage("注册成功，请手动登录"))
                            }
                        }
                    }

                    // The condition requires a non-null request, so this branch exists only
                    // because submitRequest has a nullable type.
                    null -> state.noChange()
                }
            }
        }
    }

    /**
     * Reads the remembered credential on credentialReadDispatcher and reports the elapsed
     * milliseconds, whether a credential was found, and a branch label to pageTrace. The label is
     * assigned inside the read block from its result.
     */
    private suspend fun readRememberedCredentialOffMain(): RememberedCredential? {
        // A monotonic mark keeps the timing unaffected by wall-clock changes, and the measured
        // time includes the switch to and from the dispatcher.
        val mark = TimeSource.Monotonic.markNow()
        var branch = "unknown"
        val credential = withContext(credentialReadDispatcher) {
            rememberedCredentialStore.read().also {
                branch = if (it == null) "cred_absent" else "cred_present"
            }
        }
        pageTrace.credRead(
            mark.elapsedNow().inWholeMilliseconds,
            credential != null,
            branch,
        )
        return credential
    }
}
