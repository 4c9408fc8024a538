package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.auth.model.LoginData
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.login.AccountNoticeOverlay
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailPromptSource
import org.koin.mp.KoinPlatform

/** What a successful login answer asks of the page next. */
sealed interface LoginOutcome {
    /** A full session: the user is in. */
    data object LoggedInWithPassword : LoginOutcome

    /** The account must first register its email ([needRegister]) or bind one ([needBindEmail]). */
    data class RegisterRequired(
        val needRegister: Boolean,
        val needBindEmail: Boolean,
        val serverMessage: String?,
    ) : LoginOutcome
}

fun parseLoginOutcome(data: LoginData): LoginOutcome =
    if (data.needRegister || data.needBindEmail) {
        LoginOutcome.RegisterRequired(data.needRegister, data.needBindEmail, data.message)
    } else {
        LoginOutcome.LoggedInWithPassword
    }

/** The step after a register-required login. */
object AuthRegisterFlowPolicy {
    sealed interface RequiredLoginStep {
        /** Logged in, but the email is still to bind: prompt for it. */
        data class BindEmail(val source: BindEmailPromptSource) : RequiredLoginStep

        /** Registration pending with a server notice: check whether the account notice must show. */
        data object RequestNoticeConfirmation : RequiredLoginStep

        /** Registration pending: the session does not count, only the message shows. */
        data object ClearLoginStateAndShowMessage : RequiredLoginStep
    }

    fun resolveRequiredLoginStep(outcome: LoginOutcome.RegisterRequired): RequiredLoginStep = when {
        outcome.needBindEmail && !outcome.needRegister -> RequiredLoginStep.BindEmail(BindEmailPromptSource.Auto)
        !outcome.serverMessage.isNullOrBlank() -> RequiredLoginStep.RequestNoticeConfirmation
        else -> RequiredLoginStep.ClearLoginStateAndShowMessage
    }
}

object AuthLoginMessages {
    /** The server's own message when it gave one, else the bind or register default. */
    fun resolveLoginMessage(
        registerRequired: LoginOutcome.RegisterRequired,
        defaultMessage: String,
        bindEmailMessage: String,
    ): String = registerRequired.serverMessage?.takeIf { it.isNotBlank() }
        ?: if (registerRequired.needBindEmail) bindEmailMessage else defaultMessage
}

sealed interface AccountNoticeCheckResult {
    /** The account notice was handed to the overlay. */
    data object RequestShown : AccountNoticeCheckResult

    data class CheckFailed(val error: GenericError) : AccountNoticeCheckResult

    data object NoticeNotRequired : AccountNoticeCheckResult
}

/**
 * Asks the user status whether the account still has to bind its email; if so the account notice
 * shows it through [overlay].
 */
suspend fun checkRequiredAccountNotice(overlay: AccountNoticeOverlay): AccountNoticeCheckResult {
    val useCase = KoinPlatform.getKoinOrNull()?.getOrNull<GetUserStatusUseCase>()
        ?: return AccountNoticeCheckResult.NoticeNotRequired
    return useCase().fold(
        { AccountNoticeCheckResult.CheckFailed(it.toGenericError()) },
        { status ->
            if (status.needBindEmail) {
                overlay.show(LoginEvent.Generic(message = "请先绑定注册邮箱", title = "账号提示"))
                AccountNoticeCheckResult.RequestShown
            } else {
                AccountNoticeCheckResult.NoticeNotRequired
            }
        },
    )
}
