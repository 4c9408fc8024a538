package com.yy.myuko.feature.videoplayer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import co.touchlab.kermit.Logger

/**
 * Pauses when the audio output becomes noisy (headphones pulled): while the player should be
 * audible, a receiver for [AudioManager.ACTION_AUDIO_BECOMING_NOISY] is registered and calls
 * [onNoisy]; otherwise it is unregistered.
 */
internal class AudioBecomingNoisyPauser(
    context: Context,
    private val debugLog: Boolean,
    private val onNoisy: (Intent) -> Unit,
) {
    private val appContext = context.applicationContext ?: context
    private var registered = false
    private var released = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
            if (debugLog) Logger.i { "GarlenexPlayer event=audio_becoming_noisy" }
            onNoisy(intent)
        }
    }

    @Synchronized
    fun sync(audible: Boolean) {
        if (released) return
        if (audible && !registered) {
            registered = runCatching {
                appContext.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            }.isSuccess
        } else if (!audible && registered) {
            runCatching { appContext.unregisterReceiver(receiver) }
            registered = false
        }
    }

    @Synchronized
    fun release() {
        sync(false)
        released = true
    }

    companion object {
        /** Audible while playing, or while paused only by buffering. */
        fun shouldBeAudible(playing: Boolean, pausedByBuffering: Boolean): Boolean = playing || pausedByBuffering
    }
}
