/*
 * Wires the auth domain layer into a Koin module, building input validators and use cases over the
 * auth, legacy auth, session event and welfare repositories. Every binding is a single, so each
 * object is created on first request and then shared. Dependencies come from get(), which throws
 * if nothing is bound, except where getOrNull() lets the welfare repository, or the auth
 * repository for email binding, be absent.
 */
package com.yy.myuko.shared.domain.auth.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.AuthSessionEventRepository
import com.yy.myuko.shared.domain.auth.LegacyAuthRepository
import com.yy.myuko.shared.domain.auth.usecase.AcknowledgeSessionInvalidationUseCase
import com.yy.myuko.shared.domain.auth.usecase.BindingEmailUseCase
import com.yy.myuko.shared.domain.auth.usecase.ExchangeLegacyTokenUseCase
import com.yy.myuko.shared.domain.auth.usecase.ForgetPasswordUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetEmailSuffixesUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetPasswordPolicyUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetRegisterTitleConfigUseCase
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.auth.usecase.LoginUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.LogoutUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveSessionInvalidationsUseCase
import com.yy.myuko.shared.domain.auth.usecase.RegisterUserUseCase
import com.yy.myuko.shared.domain.auth.usecase.ResetPasswordUseCase
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.auth.util.DefaultLoginInputValidator
import com.yy.myuko.shared.domain.auth.util.DefaultRegisterInputValidator
import com.yy.myuko.shared.domain.auth.util.LoginInputValidator
import com.yy.myuko.shared.domain.auth.util.RegisterInputValidator
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.module.Module
import org.koin.dsl.module

val AuthDomainModule: Module = module {
    single<RegisterInputValidator> { DefaultRegisterInputValidator() }
    // The untyped get() calls infer their type from the constructor parameter, so
    // getPasswordPolicyUseCase is served by the GetPasswordPolicyUseCase single below.
    single {
        RegisterUserUseCase(
            repository = get<AuthRepository>(),
            validator = get<RegisterInputValidator>(),
            getPasswordPolicyUseCase = get(),
        )
    }
    single<LoginInputValidator> { DefaultLoginInputValidator() }
    single { LoginUserUseCase(repository = get<AuthRepository>(), validator = get<LoginInputValidator>()) }
    single { ExchangeLegacyTokenUseCase(legacyAuthRepository = get<LegacyAuthRepository>()) }
    single { SendVerifyCodeUseCase(repository = get()) }
    single { GetEmailSuffixesUseCase(repository = get()) }
    single { GetPasswordPolicyUseCase(repository = get()) }
    // getOrNull means this use case is still built, with a null repository, when no
    // WelfareRepository is bound.
    single {
        GetRegisterTitleConfigUseCase(welfareRepository = getOrNull<WelfareRepository>())
    }
    // rememberedCredentialStore has no binding in this module; get() throws when
    // ResetPasswordUseCase is first requested unless a loaded module provides it.
    single {
        ResetPasswordUseCase(
            repository = get(),
            getPasswordPolicyUseCase = get(),
            rememberedCredentialStore = get(),
        )
    }
    single { ForgetPasswordUseCase(repository = get(), getPasswordPolicyUseCase = get()) }
    // withTimeoutOrNull cancels clear() after 3000 ms and yields null, and the trailing Unit makes
    // the action return Unit either way; with no welfare repository the call is skipped.
    single {
        // Extra logout work resolved from this scope, capped at 3 seconds.
        LogoutUseCase(repository = get(), logoutTimeoutAction = {
            withTimeoutOrNull(3_000) { getOrNull<WelfareRepository>()?.clear() }
            Unit
        })
    }
    single {
        AcknowledgeSessionInvalidationUseCase(
            repository = get<AuthSessionEventRepository>(),
        )
    }
    single {
        ObserveSessionInvalidationsUseCase(
            repository = get<AuthSessionEventRepository>(),
        )
    }
    single { GetUserStatusUseCase(repository = get<AuthRepository>()) }
    single { ObserveLoginStateUseCase(repository = get<AuthRepository>()) }
    // userAuthApi is required, but authRepository is nullable here, so this use case is created
    // even without an AuthRepository binding.
    single { BindingEmailUseCase(userAuthApi = get(), authRepository = getOrNull<AuthRepository>()) }
}
