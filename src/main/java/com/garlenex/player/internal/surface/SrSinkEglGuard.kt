package com.garlenex.player.internal.surface

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

/**
 * EGL 上下文恢复：若当前线程的 EGL binding 与之前记录的不同，就用 `eglMakeCurrent` 把原 binding 绑回（[restore]）。
 *
 * binding 抽成 [Binding]、调用抽成 [Ops]；生产实现 [Egl14Ops] 仅委托 EGL14。
 */
object SrSinkEglGuard {

    /** 一组 EGL binding（display / draw / read / context）；相等性用于判「上下文是否被切走」。 */
    data class Binding<D, S, C>(
        val display: D,
        val draw: S,
        val read: S,
        val context: C,
    )

    /** EGL 调用窄接口：只暴露本守护要的两个操作——查当前 + 绑到 binding。 */
    interface Ops<D, S, C> {
        /** 当前线程的 EGL binding；无上下文/无效 → null。 */
        fun current(): Binding<D, S, C>?

        /** 把 [b] 设为当前线程上下文；成功 true。 */
        fun makeCurrent(b: Binding<D, S, C>): Boolean
    }

    enum class Outcome { NO_CONTEXT, UNCHANGED, RESTORED, RESTORE_FAILED }

    /**
     * [before] 为 null → NO_CONTEXT；当前 binding 与 [before] 相同 → UNCHANGED；否则 `makeCurrent` 绑回 [before]，
     * 成功 RESTORED，失败 RESTORE_FAILED。
     */
    fun <D, S, C> restore(ops: Ops<D, S, C>, before: Binding<D, S, C>?): Outcome {
        // With nothing recorded, the current binding is left untouched.
        if (before == null) return Outcome.NO_CONTEXT
        // Data-class equality compares all four fields, so a change of only the draw or read
        // surface counts as switched away.
        if (ops.current() == before) return Outcome.UNCHANGED // 上下文没被切走
        return if (ops.makeCurrent(before)) Outcome.RESTORED else Outcome.RESTORE_FAILED // 失败 = 上下文仍未恢复
    }

    /** 生产 [Ops]：委托 [EGL14]。 */
    object Egl14Ops : Ops<EGLDisplay, EGLSurface, EGLContext> {
        override fun current(): Binding<EGLDisplay, EGLSurface, EGLContext>? {
            // Both null and the EGL14 no-display / no-context constants mean nothing is current.
            val d = EGL14.eglGetCurrentDisplay() ?: return null
            val c = EGL14.eglGetCurrentContext() ?: return null
            if (d == EGL14.EGL_NO_DISPLAY || c == EGL14.EGL_NO_CONTEXT) return null
            return Binding(
                d,
                EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW),
                EGL14.eglGetCurrentSurface(EGL14.EGL_READ),
                c,
            )
        }

        override fun makeCurrent(b: Binding<EGLDisplay, EGLSurface, EGLContext>): Boolean =
            EGL14.eglMakeCurrent(b.display, b.draw, b.read, b.context)
    }
}
