package com.yy.myuko.shared.data.benefit.local

import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.MyBenefit
import kotlinx.serialization.Serializable

/**
 * 保有权益的本地快照（持久化形态）。
 */
@Serializable
data class MyBenefitSnap(
    val benefitKey: String,
    private val active: Boolean,
    private val value: Long? = null,
    private val expireAtMs: Long? = null,
    private val remain: Long? = null,
    @get:JvmName("getCardInstances")
    val cards: List<CardInstanceSnap> = emptyList(),
) {
    fun toDomain(): MyBenefit = MyBenefit(
        benefitKey = benefitKey,
        active = active,
        value = value,
        expireAtMs = expireAtMs,
        remain = remain,
        cardInstances = cards.mapNotNull { it.toDomain() },
    )

    companion object {
        // Copies every field unchanged, nulls included, and maps every card instance without
        // filtering.
        fun of(item: MyBenefit): MyBenefitSnap = MyBenefitSnap(
            benefitKey = item.benefitKey,
            active = item.active,
            value = item.value,
            expireAtMs = item.expireAtMs,
            remain = item.remain,
            cards = item.cardInstances.map { instance: CardInstance -> CardInstanceSnap.of(instance) },
        )
    }
}
