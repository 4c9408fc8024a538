/*
 * IOException for a key body that is over a size limit, with the size in bytes in its message.
 */
package com.yy.myuko.feature.videoplayer.player;

import androidx.compose.runtime.internal.StabilityInferred;

import java.io.IOException;

@StabilityInferred(parameters = 0)
public final class KeyTooLargeException extends IOException {
    public KeyTooLargeException(int size) {
        super("key body too large: " + size + " bytes");
    }
}
