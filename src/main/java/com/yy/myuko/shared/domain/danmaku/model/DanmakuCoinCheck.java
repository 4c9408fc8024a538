package com.yy.myuko.shared.domain.danmaku.model;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Stored snapshot of the coin check. canSend and exempt are passed in rather than derived from
 * coinThreshold and userCoin, so whoever builds one must keep them consistent.
 */
@StabilityInferred(parameters = 1)
public final class DanmakuCoinCheck {
    private final boolean coinCheckEnabled;
    private final int coinThreshold;
    private final long userCoin;
    private final boolean canSend;
    private final boolean exempt;

    /**
     * Three booleans and two numbers are positional. Swapping coinCheckEnabled, canSend and exempt
     * compiles silently.
     */
    public DanmakuCoinCheck(boolean coinCheckEnabled, int coinThreshold, long userCoin, boolean canSend, boolean exempt) {
        this.coinCheckEnabled = coinCheckEnabled;
        this.coinThreshold = coinThreshold;
        this.userCoin = userCoin;
        this.canSend = canSend;
        this.exempt = exempt;
    }

    public final boolean getCanSend() {
        return this.canSend;
    }

    public final boolean getCoinCheckEnabled() {
        return this.coinCheckEnabled;
    }

    public final int getCoinThreshold() {
        return this.coinThreshold;
    }

    public final boolean getExempt() {
        return this.exempt;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DanmakuCoinCheck)) {
            return false;
        }
        DanmakuCoinCheck danmakuCoinCheck = (DanmakuCoinCheck) other;
        if (this.coinCheckEnabled != danmakuCoinCheck.coinCheckEnabled) {
            return false;
        }
        if (this.coinThreshold != danmakuCoinCheck.coinThreshold) {
            return false;
        }
        // userCoin takes part in equality and hashing even though no getter exposes it.
        if (this.userCoin != danmakuCoinCheck.userCoin) {
            return false;
        }
        if (this.canSend != danmakuCoinCheck.canSend) {
            return false;
        }
        return this.exempt == danmakuCoinCheck.exempt;
    }

    public int hashCode() {
        return (((((((Boolean.hashCode(this.coinCheckEnabled) * 31) + Integer.hashCode(this.coinThreshold)) * 31) + Long.hashCode(this.userCoin)) * 31) + Boolean.hashCode(this.canSend)) * 31) + Boolean.hashCode(this.exempt);
    }

    public String toString() {
        return "DanmakuCoinCheck(coinCheckEnabled=" + this.coinCheckEnabled + ", coinThreshold=" + this.coinThreshold + ", userCoin=" + this.userCoin + ", canSend=" + this.canSend + ", exempt=" + this.exempt + ")";
    }
}
