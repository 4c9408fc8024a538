/*
 * Converts the catalog API model into the domain model field by field. The catalog keeps its
 * version and switch, and each level maps its colour schemes, capabilities, benefits with icon
 * layers, plans and emblem layers. No value is checked or defaulted here, so what the API model
 * holds passes through, except that icon tints become one of two enum values.
 */
package com.yy.myuko.shared.data.membership.mapper

import com.yy.myuko.shared.data.membership.model.BenefitIconLayerApiData
import com.yy.myuko.shared.data.membership.model.MemberColorTokensApiData
import com.yy.myuko.shared.data.membership.model.MembershipCatalogApiData
import com.yy.myuko.shared.data.membership.model.MembershipLevelApiData
import com.yy.myuko.shared.domain.membership.model.BenefitIconLayer
import com.yy.myuko.shared.domain.membership.model.BenefitIconTint
import com.yy.myuko.shared.domain.membership.model.MemberBenefit
import com.yy.myuko.shared.domain.membership.model.MemberCapabilities
import com.yy.myuko.shared.domain.membership.model.MemberColorPalette
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MemberPlan
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel

/**
 * Levels keep the order the API lists them in.
 */
fun MembershipCatalogApiData.toDomain(): MembershipCatalog =
    MembershipCatalog(configVersion = configVersion, vipSystemEnabled = vipSystemEnabled, levels = levels.map { it.toDomain() })

/** "member" tints a layer with the level's colour; anything else draws it as it is. */
private fun BenefitIconLayerApiData.toDomain() =
    BenefitIconLayer(url, if (tint.equals("member", ignoreCase = true)) BenefitIconTint.Member else BenefitIconTint.Plain)

/**
 * The arguments are positional, so their order must match the MemberColorTokens constructor
 * parameters.
 */
private fun MemberColorTokensApiData.toDomain() = MemberColorTokens(
    buttonBg, buttonText, buttonText2, page, textButtonPrimary, textButtonSecondary, labelBg,
    textIcon, buttonIconLabelBorder, borderContainerBg,
)

/**
 * Light and dark tokens are mapped separately into one palette. The emblem reuses the icon-layer
 * mapping, so its tints follow the same member rule as benefit icons.
 */
fun MembershipLevelApiData.toDomain(): MembershipLevel = MembershipLevel(
    levelId = levelId,
    name = name,
    badgeText = badgeText,
    rank = rank,
    levelCode = levelCode,
    isFree = isFree,
    enabled = enabled,
    colors = MemberColorPalette(colorScheme.light.toDomain(), colorScheme.dark.toDomain()),
    capabilities = with(capabilities) {
        // These are positional too and must stay in the order of the MemberCapabilities
        // parameters.
        MemberCapabilities(adFree, maxQuality, maxSpeed, downloadEnabled, dailyDownloadLimit, maxDevices, maxConcurrent, canWatchVip, canWatchSvip)
    },
    benefits = benefits.map { MemberBenefit(it.key, it.name, it.desc, it.iconLayers.map { layer -> layer.toDomain() }) },
    plans = plans.map { MemberPlan(it.id, it.name, it.durationHours, it.salePriceInCents, it.originalPriceInCents, it.status) },
    emblem = emblem.map { it.toDomain() },
)
