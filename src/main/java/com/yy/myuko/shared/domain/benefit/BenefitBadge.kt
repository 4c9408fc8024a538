package com.yy.myuko.shared.domain.benefit

/*
 * Closed set of badge styles for a benefit, written as an interface whose nested final classes are
 * the possible values. Kinds that carry a number (a price, a remaining count, an expiry in
 * milliseconds) are value classes compared by that number, while kinds without data are singletons
 * reached through INSTANCE. A caller tells the kinds apart by concrete class and reads the getter
 * of the matching kind.
 */

/**
 * 福利徽标样式。
 */
sealed interface BenefitBadge {
    /** 付费，{@code price} 为价格。 */
    data class Coin(
        /**
         * Price as a long; no sign or range check is applied, so zero and negative amounts are
         * accepted as given.
         */
        val price: Long,
    ) : BenefitBadge
    // Equal only to another Coin with the same price; a Remain with the same number is
    // never equal because the instanceof check fails first.

    /** 已拥有。 */
    data object Owned : BenefitBadge
    // Only instance; the private constructor blocks others, and equals still accepts any Owned
    // by class. Fixed hash, valid because every Owned equals every other Owned.

    /** 免费。 */
    data object Free : BenefitBadge

    /** 不售卖。 */
    data object NotForSale : BenefitBadge

    /** 剩余 N 次/份。 */
    data class Remain(
        /**
         * Remaining quantity, stored as given; zero is kept as an ordinary value rather than
         * mapped to another kind.
         */
        val count: Long,
    ) : BenefitBadge

    /** 会员免费。 */
    data object MemberFree : BenefitBadge

    /** 到期时间（毫秒时间戳）。 */
    data class ExpireAt(
        /**
         * Expiry moment in milliseconds as passed in; the class never compares it with the current
         * time, so a value already in the past is stored unchanged.
         */
        val expireAtMs: Long,
    ) : BenefitBadge
    // Long.hashCode folds the high and low 32 bits together, so two expiries differing
    // only above bit 31 still hash differently.
}
