package com.yy.myuko.shared.presentation.screen.episode.component

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Audio focus changes the system reports after a granted request. */
enum class AudioFocusChange { Gain, Loss, LossTransient, LossTransientCanDuck }

/** The platform's audio focus, as [PlaybackAudioFocusController] uses it. */
interface AudioFocusPort {
    val isInMultiWindow: Boolean
    val isInPictureInPicture: Boolean

    /** Asks for focus; true when granted. Later changes go to [onChange]. */
    fun request(onChange: (AudioFocusChange) -> Unit): Boolean

    fun abandon()

    fun isInCall(): Boolean
}

/** Denied focus pauses playback, except in split screen where both apps stay on screen. */
internal fun shouldPauseWhenFocusDenied(inSplitScreen: Boolean): Boolean = !inSplitScreen

/** In split screen in the foreground a focus loss is ignored, unless a call took it. */
internal fun shouldIgnoreFocusLoss(inSplitScreen: Boolean, background: Boolean, inCall: Boolean): Boolean =
    inSplitScreen && !background && !inCall

private class AndroidAudioFocusPort(private val context: Context) : AudioFocusPort {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var listener: AudioManager.OnAudioFocusChangeListener? = null

    override val isInMultiWindow: Boolean get() = (context as? Activity)?.isInMultiWindowMode == true
    override val isInPictureInPicture: Boolean get() = (context as? Activity)?.isInPictureInPictureMode == true

    @Suppress("DEPRECATION")
    override fun request(onChange: (AudioFocusChange) -> Unit): Boolean {
        val manager = audioManager ?: return true
        val next = AudioManager.OnAudioFocusChangeListener { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> onChange(AudioFocusChange.Gain)
                AudioManager.AUDIOFOCUS_LOSS -> onChange(AudioFocusChange.Loss)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onChange(AudioFocusChange.LossTransient)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> onChange(AudioFocusChange.LossTransientCanDuck)
            }
        }
        listener = next
        return manager.requestAudioFocus(next, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Suppress("DEPRECATION")
    override fun abandon() {
        listener?.let { audioManager?.abandonAudioFocus(it) }
        listener = null
    }

    override fun isInCall(): Boolean =
        audioManager?.mode.let { it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_IN_COMMUNICATION }
}

@Composable
fun rememberAudioFocusPort(): AudioFocusPort {
    val context = LocalContext.current
    return remember(context) { AndroidAudioFocusPort(context) }
}
