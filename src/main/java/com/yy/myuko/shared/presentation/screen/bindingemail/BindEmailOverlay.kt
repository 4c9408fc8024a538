/*
 * Controls an email-binding dialog for the logged-in account. It can be shown on manual request as
 * often as asked, or automatically at most once per auth session. Each entry point captures a
 * snapshot of the login state, and each later step (showing, the success callback, permanent
 * dismissal) compares that snapshot with the live login state, so work begun under an older
 * session is dropped. The login-flow collector and every snapshot capture both go through
 * handleAuthSessionChange, which resets the per-session bookkeeping. Overlay gives the dialog its
 * own ViewModelStore, which is cleared when the prompt leaves composition.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.core.system.BackgroundScope
import com.yy.myuko.core.system.HasBackgroundScope
import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.profile.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Email binding prompt lifecycle.
 *
 * It centralizes automatic prompt gates and session-scoped manual prompt lifecycle
 * for the currently authenticated account.
 */
class BindEmailOverlay(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val settings: AppSettings,
    private val getUserStatusUseCase: GetUserStatusUseCase,
) : OnceOverlay<BindEmailPromptRequest>(), HasBackgroundScope by BackgroundScope(Dispatchers.Main.immediate) {
    private val logger: Logger by lazy { thisLogger() }
    /**
     * User ids already prompted since the last session change. Manual prompts are added here too,
     * so a manual prompt also blocks a later automatic prompt in the same session.
     */
    private val promptedUserIdsThisSession = mutableSetOf<String>()
    /**
     * Last identity seen, null while logged out. It is compared with == in
     * handleAuthSessionChange, so a new sessionGeneration for the same userId also counts as a
     * change.
     */
    private var observedAuthSession = authSessionIdentity(authRepository.loginState.value)
    /**
     * Snapshot of the prompt on screen, or null. It is restored when show fails and cleared on
     * every close path, and dismissAutoPromptPermanently reads it to learn which user id to store.
     */
    private var activePromptSession: BindEmailSessionSnapshot? = null

    init {
        // Login and logout may happen without the app process being killed, so per-session
        // prompt state is reset whenever the auth session changes.
        authRepository.loginState
            .onEach { state -> handleAuthSessionChange(authSessionIdentity(state)) }
            .launchIn(backgroundScope)
    }

    /**
     * Shows the manual verification sheet for the current logged-in session.
     *
     * Manual entry may repeat while the same session remains logged in.
     */
    fun requestManualPrompt(onSuccess: () -> Unit): Boolean {
        // Returns false when logged out or when neither the login state nor the profile gives a
        // non-blank user id.
        val snapshot = currentSessionSnapshot() ?: return false
        return showPrompt(source = BindEmailPromptSource.Manual, session = snapshot, onSuccess = onSuccess)
    }

    /**
     * Shows the automatic prompt at most once per auth session when the user still needs
     * email verification.
     */
    fun requestAutoPrompt(
        needBindEmail: Boolean,
        onSuccess: () -> Unit,
    ): Boolean {
        val snapshot = currentSessionSnapshot() ?: return false
        return requestAutoPrompt(needBindEmail, snapshot, onSuccess)
    }

    /**
     * Refreshes the user status, then evaluates automatic prompting once against the
     * auth session that was current when the request was made.
     */
    fun refreshAndRequestAutoPrompt(onSuccess: () -> Unit = {}) {
        val snapshot = currentSessionSnapshot() ?: return
        // The launch runs on backgroundScope, which is built with Dispatchers.Main.immediate.
        backgroundScope.launch {
            val result = getUserStatusUseCase()
            // The session can change while the status call suspends. For example, a logout and
            // re-login give a new identity, and the result is discarded.
            if (!isCurrentAuthSession(snapshot)) {
                logger.i { "[bind-email] discarded user status from a stale auth session" }
                return@launch
            }
            result
                .onRight { status -> requestAutoPrompt(status.needBindEmail, snapshot, onSuccess) }
                .onLeft { error -> logger.w { "[bind-email] user status lookup failed errorType=${error::class.simpleName}" } }
        }
    }

    /** Shows the prompt for the current session, as [source] asks. */
    fun show(source: BindEmailPromptSource): Boolean = when (source) {
        BindEmailPromptSource.Manual -> requestManualPrompt {}
        // Auto from here skips the status lookup by passing needBindEmail = true. It still honours
        // the once-per-session rule and the permanent opt-out.
        BindEmailPromptSource.Auto -> requestAutoPrompt(needBindEmail = true, onSuccess = {})
    }

    fun hide() = dismiss()

    fun dismissAutoPromptPermanently() {
        // With no active prompt nothing is stored and nothing is dismissed.
        val snapshot = activePromptSession ?: return
        // If the session has changed, the prompt closes without storing, so the opt-out is never
        // saved under the previous session's user id.
        if (!isCurrentAuthSession(snapshot)) {
            dismiss()
            return
        }
        settings.dismissBindEmailAutoPromptPermanently(snapshot.promptUserId)
        dismiss()
    }

    override fun dismiss() {
        // Clearing happens here so that every close path, including handleBindSuccess and session
        // changes, leaves no stale snapshot.
        activePromptSession = null
        super.dismiss()
    }

    private fun handleAuthSessionChange(observedAuthSession: BindEmailAuthSessionIdentity?) {
        // Returning early keeps repeated emissions or repeated snapshot captures within one
        // session from clearing the prompted set.
        if (observedAuthSession == this.observedAuthSession) return
        this.observedAuthSession = observedAuthSession
        promptedUserIdsThisSession.clear()
        // A prompt on screen is closed only when its snapshot does not match the new session.
        activePromptSession?.takeUnless { it.matches(observedAuthSession) }?.also { dismiss() }
    }

    private fun requestAutoPrompt(
        needBindEmail: Boolean,
        snapshot: BindEmailSessionSnapshot,
        onSuccess: () -> Unit,
    ): Boolean {
        // Cheap checks run first and the persisted setting is read last. For example, if "u1" is
        // already in the prompted set, the call returns false without touching settings.
        if (!needBindEmail) return false
        if (!isCurrentAuthSession(snapshot)) return false
        if (snapshot.promptUserId in promptedUserIdsThisSession) return false
        if (isAutoPromptDismissed(snapshot.promptUserId)) return false
        return showPrompt(
            source = BindEmailPromptSource.Auto,
            session = snapshot,
            onSuccess = onSuccess,
        )
    }

    @Composable
    override fun Overlay(
        event: BindEmailPromptRequest,
        dismiss: () -> Unit,
    ) {
        // A request left over from an older session is closed once through DisposableEffect rather
        // than during composition, and nothing is drawn.
        if (!isCurrentAuthSession(event.session)) {
            DisposableEffect(event) {
                this@BindEmailOverlay.dismiss()
                onDispose { }
            }
            return
        }

        // View models created inside the dialog are scoped to this prompt and cleared when it leaves composition.
        val overlayStoreOwner = remember(event) {
            object : ViewModelStoreOwner {
                override val viewModelStore: ViewModelStore = ViewModelStore()
            }
        }
        DisposableEffect(overlayStoreOwner) {
            onDispose { overlayStoreOwner.viewModelStore.clear() }
        }
        CompositionLocalProvider(LocalViewModelStoreOwner provides overlayStoreOwner) {
            // Closing clears activePromptSession and then calls the host-supplied dismiss lambda
            // rather than this class's dismiss override.
            val onClose = remember(this, dismiss) { { closePrompt(dismiss) } }
            val onDismissPermanently = remember(this) { this::dismissAutoPromptPermanently }
            val onSuccess = remember(this, event) {
                {
                    handleBindSuccess(event)
                }
            }

            BindEmailDialog(
                visible = true,
                onDismiss = onClose,
                onDismissPermanently = onDismissPermanently,
                onSuccess = onSuccess,
            )
        }
    }

    private fun closePrompt(dismiss: () -> Unit) {
        activePromptSession = null
        dismiss()
    }

    private fun showPrompt(
        source: BindEmailPromptSource,
        session: BindEmailSessionSnapshot,
        onSuccess: () -> Unit,
    ): Boolean {
        if (!isCurrentAuthSession(session)) return false

        // The previous value is kept so that a refused show leaves the state as it was.
        val previousPromptSession = activePromptSession
        // The snapshot is set before show, so it is already in place when the request is handed
        // over.
        activePromptSession = session
        val request = BindEmailPromptRequest(
            source = source,
            session = session,
            onSuccess = onSuccess,
        )
        if (!show(request)) {
            activePromptSession = previousPromptSession
            return false
        }

        // The session is checked again after show. If it no longer matches, the new prompt is
        // dismissed and the user is not recorded as prompted.
        return if (isCurrentAuthSession(session)) {
            promptedUserIdsThisSession += session.promptUserId
            true
        } else {
            dismiss()
            false
        }
    }

    /**
     * Dismisses the prompt and notifies the caller only if the request's auth session is
     * still the current one.
     */
    private fun handleBindSuccess(request: BindEmailPromptRequest) {
        // The dialog always closes, but the caller's callback runs only for the current session.
        dismiss()
        if (isCurrentAuthSession(request.session)) {
            request.onSuccess()
        }
    }

    private fun isCurrentAuthSession(snapshot: BindEmailSessionSnapshot): Boolean =
        snapshot.matches(authSessionIdentity(authRepository.loginState.value))

    private fun currentSessionSnapshot(): BindEmailSessionSnapshot? {
        val loginState = authRepository.loginState.value
        // Taking a snapshot also syncs the session bookkeeping, so the prompted set is reset even
        // before the flow collector has seen the change.
        handleAuthSessionChange(authSessionIdentity(loginState))
        val loggedIn = loginState as? LoginState.LoggedIn ?: return null
        // The login userId is preferred, with the profile id as fallback, and a blank id counts as
        // missing. For example, userId "" and profile id "42" give promptUserId "42", while
        // authenticatedUserId stays "".
        val promptUserId = loggedIn.userId?.takeIf(String::isNotBlank)
            ?: profileRepository.userProfile.value?.id?.takeIf(String::isNotBlank)
            ?: return null
        return BindEmailSessionSnapshot(
            authenticatedUserId = loggedIn.userId,
            promptUserId = promptUserId,
            sessionGeneration = loggedIn.sessionGeneration,
        )
    }

    /**
     * This flag is persisted per user in settings, so it outlives session changes, unlike
     * promptedUserIdsThisSession.
     */
    private fun isAutoPromptDismissed(userId: String): Boolean =
        settings.isBindEmailAutoPromptDismissed(userId)
}

/** The session a login state stands for; none when logged out. */
internal fun authSessionIdentity(state: LoginState?): BindEmailAuthSessionIdentity? =
    (state as? LoginState.LoggedIn)?.let { BindEmailAuthSessionIdentity(it.userId, it.sessionGeneration) }
