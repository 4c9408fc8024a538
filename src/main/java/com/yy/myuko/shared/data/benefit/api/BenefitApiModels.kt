/*
 * Serializable wire models for the benefit ops. Every field except the ids and benefit keys has a
 * default, so a reply that omits one still decodes. The missing field then becomes an empty string
 * or list, false, zero or null.
 */
package com.yy.myuko.shared.data.benefit.api

import kotlinx.serialization.Serializable

/**
 * The repository drops an item whose category it does not recognise. sortOrder also fills the
 * domain order field.
 */
@Serializable
data class BenefitSkuApiItem(
    val skuId: String,
    val benefitKey: String,
    /** app_skin, font, danmaku_skin or cards. */
    val category: String = "",
    val displayName: String = "",
    val sortOrder: Int = 0,
    val previewSource: String = "",
    val coinPrice: Long? = null,
    val validityType: String? = null,
    val validityDays: Double? = null,
    val memberIncludedLevelIds: List<String> = emptyList(),
    val coverUrl: String = "",
    val groupId: String? = null,
    val grantType: String? = null,
    val grantValue: Long? = null,
    val unit: String? = null,
    val tags: List<String> = emptyList(),
    val recommended: Boolean = false,
)

/**
 * Nodes nest through children to any depth. visible defaults to true, so a node without the flag
 * counts as visible.
 */
@Serializable
data class ShopNodeApiItem(
    val id: String,
    val name: String = "",
    val sort: Int = 0,
    val visible: Boolean = true,
    val children: List<ShopNodeApiItem> = emptyList(),
)

/** 目录（op `benefit.catalog`）：SKU 与分类树。 */
@Serializable
data class BenefitCatalogApiData(
    val skus: List<BenefitSkuApiItem> = emptyList(),
    val version: String? = null,
    val tops: List<ShopNodeApiItem> = emptyList(),
    val cardGroups: List<ShopNodeApiItem> = emptyList(),
)

/**
 * status goes to CardInstanceStatus.fromWire, and a status it does not map drops the instance.
 */
@Serializable
data class CardInstanceApiItem(
    val id: String,
    val skuId: String = "",
    val status: String = "",
    val purchasedAtMs: Long? = null,
    val activatedAtMs: Long? = null,
    val expireAtMs: Long? = null,
    val durationSec: Long? = null,
    val activateBeforeMs: Long? = null,
    val name: String? = null,
    val coverUrl: String? = null,
)

/**
 * benefitKey becomes the map key in the repository, so of two items with the same key only the
 * last is kept.
 */
@Serializable
data class MyBenefitApiItem(
    val benefitKey: String,
    val active: Boolean = false,
    val value: Long? = null,
    val expireAtMs: Long? = null,
    val remain: Long? = null,
    val cardInstances: List<CardInstanceApiItem> = emptyList(),
)

/** 「我的」权益（op `benefit.mine`）。 */
@Serializable
data class MyBenefitsApiData(
    val serverTimeMs: Long = 0,
    val items: List<MyBenefitApiItem> = emptyList(),
)

/** 购买（op `benefit.buy`）；status 为 pending、success 或 failed。 */
@Serializable
data class BenefitBuyApiData(
    val orderId: String? = null,
    val status: String? = null,
    val duplicate: Boolean = false,
)

/**
 * An empty cardId is replaced by the requested one in the repository.
 */
@Serializable
data class BenefitActivateApiData(
    val cardId: String = "",
    val benefitKey: String? = null,
)

/**
 * found defaults to false, so a reply without it reads as no order.
 */
@Serializable
data class BenefitOrderApiData(
    val found: Boolean = false,
    val status: String? = null,
)
