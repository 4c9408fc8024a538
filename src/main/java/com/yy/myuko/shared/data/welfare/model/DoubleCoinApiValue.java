/*
 * Result of parsing the limited-time double-coin field from the API. It keeps three cases apart:
 * Available and NotAvailable are stateless singletons, and Amount carries an explicit coin count.
 * Because the two singletons compare by type, code can tell a flag-like answer from a numeric one
 * without comparing against null.
 */
package com.yy.myuko.shared.data.welfare.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 限时翻倍金币解析阶段保留 API 缺省字段状态。
 */
public interface DoubleCoinApiValue {

    /**
     * Stateless marker case, and any Available instance equals INSTANCE because equals checks only
     * the type.
     */
    @StabilityInferred(parameters = 1)
    final class Available implements DoubleCoinApiValue {
        public static final DoubleCoinApiValue.Available INSTANCE = new DoubleCoinApiValue.Available();

        private Available() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof DoubleCoinApiValue.Available;
        }

        @Override
        public int hashCode() {
            // A fixed constant is enough, since the class has no state that could vary between
            // instances.
            return 1612997752;
        }

        @Override
        public String toString() {
            return "Available";
        }
    }

    /**
     * Stateless counterpart of Available, with the same type-only equality and a fixed hash.
     */
    @StabilityInferred(parameters = 1)
    final class NotAvailable implements DoubleCoinApiValue {
        public static final DoubleCoinApiValue.NotAvailable INSTANCE = new DoubleCoinApiValue.NotAvailable();

        private NotAvailable() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof DoubleCoinApiValue.NotAvailable;
        }

        @Override
        public int hashCode() {
            return -1907650265;
        }

        @Override
        public String toString() {
            return "NotAvailable";
        }
    }

    /** API 返回了明确金币值。 */
    @StabilityInferred(parameters = 1)
    final class Amount implements DoubleCoinApiValue {
        /**
         * The coin count is kept exactly as parsed, with no check for zero or negative values.
         */
        private final long coins;

        public Amount(long coins) {
            this.coins = coins;
        }

        public final long getCoins() {
            return coins;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DoubleCoinApiValue.Amount)) {
                return false;
            }
            DoubleCoinApiValue.Amount amount = (DoubleCoinApiValue.Amount) o;
            // Two Amount values are equal only when their coin counts match, for example Amount(5)
            // equals Amount(5) but not Amount(6).
            return coins == amount.coins;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(coins);
        }

        @Override
        public String toString() {
            return "Amount(coins=" + coins + ")";
        }
    }
}
