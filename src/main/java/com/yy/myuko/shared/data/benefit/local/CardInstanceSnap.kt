package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import kotlinx.serialization.Serializable

@Serializable
data class CardInstanceSnap(
    val id: String,
    val skuId: String,
    val status: String,
    val purchasedAtMs: Long? = null,
    val activatedAtMs: Long? = null,
    val expireAtMs: Long? = null,
    val durationSec: Long? = null,
    val activateBeforeMs: Long? = null,
    val name: String? = null,
    val coverUrl: String? = null,
) {
    /**
     * Returns null when CardInstanceStatus.fromWire gives null for the stored status, so callers
     * must skip such entries.
     */
    fun toDomain(): CardInstance? = CardInstanceStatus.fromWire(status)?.let {
        CardInstance(id, skuId, it, purchasedAtMs, activatedAtMs, expireAtMs, durationSec, activateBeforeMs, name, coverUrl)
    }
    companion object {
        /**
         * Arguments are positional and must follow constructor order.
         */
        fun of(c: CardInstance) = CardInstanceSnap(
            c.id, c.skuId, c.status.wire, c.purchasedAtMs, c.activatedAtMs, c.expireAtMs,
            c.durationSec, c.activateBeforeMs, c.name, c.coverUrl,
        )
    }
}
