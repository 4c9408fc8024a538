package com.yy.myuko.shared.presentation.screen.cast

import android.content.Context
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** One-off things the cast screen does for its view model. */
sealed interface CastEffect {
    data class Message(val text: String) : CastEffect
    data class Feedback(val feedback: CastFeedback) : CastEffect
    /** The session ended: the screen closes. */
    data object Exit : CastEffect
    data object OpenMembership : CastEffect
    data object RequestNotificationPermission : CastEffect
}

/**
 * The cast screen's view model: runs [CastStateMachineSpec] on the process-wide [CastPlaybackSession]
 * for the prepared request [sessionId]; [videoUrl] is the media cast when that request is gone.
 */
class CastViewModel(
    context: Context?,
    sessionId: String,
    videoUrl: String,
    reselectDevice: Boolean,
    session: CastPlaybackSession? = null,
) : StateMachineMviViewModel<CastState, CastAction, CastEffect>(), KoinComponent {
    private val notificationPrompt = CastNotificationPermissionPrompt { get<AppSettings>() }

    private val machine = CastStateMachineSpec(
        context = context,
        sessionId = sessionId,
        fallbackMedia = CastMedia(url = videoUrl),
        session = session ?: get(),
        notify = { poseEffect(CastEffect.Message(it)) },
        onDisconnected = { poseEffect(CastEffect.Exit) },
        onConnectionEstablished = {
            if (notificationPrompt.takeRequest()) poseEffect(CastEffect.RequestNotificationPermission)
        },
        onOpenMembership = { poseEffect(CastEffect.OpenMembership) },
        onFeedback = { poseEffect(CastEffect.Feedback(it)) },
        onRemainingReminder = { poseEffect(CastEffect.Message(it)) },
        onSpeedFallback = { poseEffect(CastEffect.Message(it)) },
        reselectDevice = reselectDevice,
    )

    /** The connecting or switching notice, null when nothing is under way. */
    val switching: StateFlow<CastSwitchingNotice?> get() = machine.switching

    val compatPlayback: StateFlow<CastCompatPlaybackUi> get() = machine.compatPlayback

    override val initialize: FlowReduxStateMachineFactory<CastState, CastAction>.() -> Unit
        get() = machine.initialize

    override val spec: FlowReduxBuilder<CastState, CastAction>.() -> Unit
        get() = machine.spec
}
