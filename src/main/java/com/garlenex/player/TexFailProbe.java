/*
 * Holds a GL error code, an EGL error code and a no-context flag, all fixed at construction, and
 * compares them by value. getContextLost derives its answer from two of them on each call, while
 * equals, hashCode and toString cover all three.
 */
package com.garlenex.player;

import android.opengl.EGL14;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 诊断探针：GL 与 EGL 的错误状态（GL_OUT_OF_MEMORY / EGL_CONTEXT_LOST /
 * GL_INVALID_OPERATION / ...）。
 */
@StabilityInferred(parameters = 1)
public final class TexFailProbe {
    private final int glError;
    private final int eglError;
    private final boolean noContext;

    public TexFailProbe(int glError, int eglError, boolean noContext) {
        this.glError = glError;
        this.eglError = eglError;
        this.noContext = noContext;
    }

    /**
     * context 是否已不可用：无 context、或 EGL 报 CONTEXT_LOST。
     */
    public final boolean getContextLost() {
        // Example: noContext false with eglError EGL14.EGL_CONTEXT_LOST gives true, and noContext
        // true gives true whatever eglError holds.
        return noContext || eglError == EGL14.EGL_CONTEXT_LOST;
    }

    public final int getEglError() {
        return eglError;
    }

    public final int getGlError() {
        return glError;
    }

    public final boolean getNoContext() {
        return noContext;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TexFailProbe)) {
            return false;
        }
        TexFailProbe probe = (TexFailProbe) other;
        // Compares the same three fields that hashCode mixes, so equal probes always hash alike.
        if (glError != probe.glError) {
            return false;
        }
        if (eglError != probe.eglError) {
            return false;
        }
        return noContext == probe.noContext;
    }

    @Override
    public int hashCode() {
        // Example: glError 1, eglError 2, noContext false gives (1*31+2)*31+1237 = 2260, since
        // Boolean.hashCode(false) is 1237.
        return (Integer.hashCode(glError) * 31 + Integer.hashCode(eglError)) * 31 + Boolean.hashCode(noContext);
    }

    @Override
    public String toString() {
        return "TexFailProbe(glError=" + glError + ", eglError=" + eglError + ", noContext=" + noContext + ")";
    }
}
