package com.yy.myuko.shared.presentation.ad;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 广告宿主方向锁：lock() 加锁，返回的函数用于释放。
 */
public interface AdHostOrientationLock {
    // Qualified access refers to the companion field below, which resolves to the nested singleton
    Companion Companion = AdHostOrientationLock.Companion.INSTANCE;

    /**
     * Each call returns its own release function, and callers should invoke the one they got.
     */
    Function0<Unit> lock();

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private static final AdHostOrientationLock Noop = new AdHostOrientationLock() {
            @Override
            public Function0<Unit> lock() {
                // Noop never locks, so its release does nothing and may be called any number of
                // times.
                return () -> Unit.INSTANCE;
            }
        };

        private Companion() {}

        public final AdHostOrientationLock getNoop() {
            return Noop;
        }
    }
}
