package org.openani.mediamp.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.openani.mediamp.MediampPlayer

/** A player made by the app's player factory for this composition; closed when it leaves. */
@Composable
fun rememberMediampPlayer(): MediampPlayer {
    val scope = rememberCoroutineScope()
    val player = remember {
        GlobalContext.get().get<MediampPlayer> { parametersOf(scope.coroutineContext) }
    }
    DisposableEffect(player) { onDispose { player.close() } }
    return player
}
