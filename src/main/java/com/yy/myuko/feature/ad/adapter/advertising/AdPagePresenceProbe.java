package com.yy.myuko.feature.ad.adapter.advertising;

/**
 * 报告页面在场情况的探针。
 */
public interface AdPagePresenceProbe {
    Companion Companion_2 = Companion.INSTANCE;

    /**
     * 当前在场（前台）情况。
     */
    AdPagePresence current();

    /**
     * 探针的来源名称；默认为 null。
     */
    default String sourceName() {
        return null;
    }

    /**
     * 探针工厂。
     */
    public static final class Companion {
        static final Companion INSTANCE = new Companion();
        /**
         * A single shared lambda instance. sourceName stays at the default null.
         */
        private static final AdPagePresenceProbe None = () -> AdPagePresence.Indeterminate;

        private Companion() {
        }

        /**
         * 不表态的探针：总是返回 [AdPagePresence.Indeterminate]。
         */
        public final AdPagePresenceProbe getNone() {
            return None;
        }
    }
}
