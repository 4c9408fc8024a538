package com.yy.myuko.shared.domain.playback;

public interface DecodeCapability {

    final class Companion {
        private Companion() {
        }

        static final Companion INSTANCE = new Companion();

        // Capability that never reports a stream as too heavy.
        private static final DecodeCapability Unlimited = load -> isUnlimited(load);

        public final DecodeCapability getUnlimited() {
            return Unlimited;
        }

        private static final boolean isUnlimited(int load) {
            return false;
        }
    }

    Companion COMPANION = Companion.INSTANCE;

    /**
     * Implementations decide from the pending stream count alone. The shared Unlimited instance
     * returns false for every count, including zero and negatives.
     */
    boolean isTooHeavy(int pendingStreamCount);
}
