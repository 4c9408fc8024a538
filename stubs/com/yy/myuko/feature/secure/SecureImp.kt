// Stand-in for the client of the native security engine (bound in the app's :remote process),
// which is not here: it never connects, and every snapshot is Unavailable.
package com.yy.myuko.feature.secure

import android.content.Context

class SecureImp : Secure {
    override fun start(context: Context) {}

    override fun snapshot(ortho: Int, border: Int): SecureSignalSnapshot = SecureSignalSnapshot.Unavailable

    override fun close() {}

    /** [listener] hears whether the engine got ready; here at once, false. Returns the unregister action. */
    fun addReadyListener(listener: (Boolean) -> Unit): () -> Unit {
        listener(false)
        return {}
    }

    suspend fun awaitConnected(): Boolean = false
}
