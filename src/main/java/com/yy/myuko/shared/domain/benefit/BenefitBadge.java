/*
 * Closed set of badge styles for a benefit, written as an interface whose nested final classes are
 * the possible values. Kinds that carry a number (a price, a remaining count, an expiry in
 * milliseconds) are value classes compared by that number, while kinds without data are singletons
 * reached through INSTANCE. A caller tells the kinds apart by concrete class and reads the getter
 * of the matching kind.
 */
package com.yy.myuko.shared.domain.benefit;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 福利徽标样式。
 */
public interface BenefitBadge {

    /** 付费，{@code price} 为价格。 */
    @StabilityInferred(parameters = 1)
    final class Coin implements BenefitBadge {
        /**
         * Price as a long; no sign or range check is applied, so zero and negative amounts are
         * accepted as given.
         */
        private final long price;

        public Coin(long price) {
                this.price = price;
        }

        public long getPrice() {
            return price;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Coin)) {
                return false;
            }
            Coin coin = (Coin) o;
            // Equal only to another Coin with the same price; a Remain with the same number is
            // never equal because the instanceof check fails first.
            return price == coin.price;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(price);
        }

        @Override
        public String toString() {
            return "Coin(price=" + price + ")";
        }
    }

    /** 已拥有。 */
    @StabilityInferred(parameters = 1)
    final class Owned implements BenefitBadge {
        /**
         * Only instance; the private constructor blocks others, and equals still accepts any Owned
         * by class.
         */
        public static final Owned INSTANCE = new Owned();

        private Owned() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof Owned;
        }

        @Override
        public int hashCode() {
            // Fixed hash, valid because every Owned equals every other Owned.
            return -65918691;
        }

        @Override
        public String toString() {
            return "Owned";
        }
    }

    /** 免费。 */
    @StabilityInferred(parameters = 1)
    final class Free implements BenefitBadge {
        /**
         * Shared instance for the data-free Free kind.
         */
        public static final Free INSTANCE = new Free();

        private Free() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof Free;
        }

        @Override
        public int hashCode() {
            return -418041612;
        }

        @Override
        public String toString() {
            return "Free";
        }
    }

    /** 不售卖。 */
    @StabilityInferred(parameters = 1)
    final class NotForSale implements BenefitBadge {
        /**
         * Shared instance for NotForSale, built once at class load.
         */
        public static final NotForSale INSTANCE = new NotForSale();

        private NotForSale() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof NotForSale;
        }

        @Override
        public int hashCode() {
            return 1904734949;
        }

        @Override
        public String toString() {
            return "NotForSale";
        }
    }

    /** 剩余 N 次/份。 */
    @StabilityInferred(parameters = 1)
    final class Remain implements BenefitBadge {
        /**
         * Remaining quantity, stored as given; zero is kept as an ordinary value rather than
         * mapped to another kind.
         */
        private final long count;

        public Remain(long count) {
                this.count = count;
        }

        public long getCount() {
            return count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Remain)) {
                return false;
            }
            Remain remain = (Remain) o;
            return count == remain.count;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(count);
        }

        @Override
        public String toString() {
            return "Remain(count=" + count + ")";
        }
    }

    /** 会员免费。 */
    @StabilityInferred(parameters = 1)
    final class MemberFree implements BenefitBadge {
        /**
         * Shared instance for MemberFree; since no other code can construct one, identity and
         * equals give the same answer.
         */
        public static final MemberFree INSTANCE = new MemberFree();

        private MemberFree() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof MemberFree;
        }

        @Override
        public int hashCode() {
            return -1820177234;
        }

        @Override
        public String toString() {
            return "MemberFree";
        }
    }

    /** 到期时间（毫秒时间戳）。 */
    @StabilityInferred(parameters = 1)
    final class ExpireAt implements BenefitBadge {
        /**
         * Expiry moment in milliseconds as passed in; the class never compares it with the current
         * time, so a value already in the past is stored unchanged.
         */
        private final long expireAtMs;

        public ExpireAt(long expireAtMs) {
                this.expireAtMs = expireAtMs;
        }

        public long getExpireAtMs() {
            return expireAtMs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ExpireAt)) {
                return false;
            }
            ExpireAt expireAt = (ExpireAt) o;
            return expireAtMs == expireAt.expireAtMs;
        }

        @Override
        public int hashCode() {
            // Long.hashCode folds the high and low 32 bits together, so two expiries differing
            // only above bit 31 still hash differently.
            return Long.hashCode(expireAtMs);
        }

        @Override
        public String toString() {
            return "ExpireAt(expireAtMs=" + expireAtMs + ")";
        }
    }
}
