/*
 * Holds the environment a firm breaker is tied to (app version code, ToBid version, SDK level,
 * brand, model, ABI) and compares instances by value over all six fields.
 */
package com.yy.myuko.feature.advertising

class FirmBreakerEnv(val appVc: Long, val tobidVer: String, val sdkInt: Int, val brand: String, val model: String, val abi: String) {
    /**
     * A difference in any single field, e.g. appVc 120 against 121, makes two environments
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FirmBreakerEnv) return false
        if (appVc != other.appVc) return false
        if (tobidVer != other.tobidVer) return false
        if (sdkInt != other.sdkInt) return false
        if (brand != other.brand) return false
        if (model != other.model) return false
        if (abi != other.abi) return false
        return true
    }

    /**
     * Mixes the same six fields as equals with the usual 31 multiplier, so equal instances hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = appVc.hashCode()
        result = 31 * result + tobidVer.hashCode()
        result = 31 * result + sdkInt.hashCode()
        result = 31 * result + brand.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + abi.hashCode()
        return result
    }

    override fun toString(): String {
        return "FirmBreakerEnv(appVc=$appVc, tobidVer=$tobidVer, sdkInt=$sdkInt, brand=$brand, model=$model" + "" + "$abi)"
    }
}
