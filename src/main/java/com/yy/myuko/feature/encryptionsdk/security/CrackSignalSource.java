package com.yy.myuko.feature.encryptionsdk.security;

public interface CrackSignalSource {
    Companion Companion_2 = Companion.INSTANCE;

    CrackSignal current();

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        /**
         * Shared fallback source; every call to current() returns CrackSignal.NONE, whoever calls
         * it.
         */
        private static final CrackSignalSource None = () -> noneSignal();

        private Companion() {
        }

        private static final CrackSignal noneSignal() {
            return CrackSignal.NONE;
        }

        public final CrackSignalSource getNone() {
            return None;
        }
    }
}
