/*
 * Declares one internal, lazily built DrawableResource for each image bundled under the shared
 * module's drawable resources, as extension properties on Res.drawable. Each property pairs an id
 * of the form "drawable:<name>" with exactly one ResourceItem, whose qualifier set is empty and
 * whose path sits under composeResources/com.yy.myuko.shared/drawable/. The properties share no
 * state; each keeps its own lazy cache, so reading one never builds another. Callers pass the
 * returned DrawableResource to Compose resource loaders such as painterResource, and the file is
 * read only at that point.
 */
package com.yy.myuko.shared

import org.jetbrains.compose.resources.DrawableResource

/**
 * The DrawableResource and ResourceItem constructors below are marked with InternalResourceApi, so
 * this declaration compiles only with the opt-in. The annotation covers just the property it sits
 * on, which is why every property repeats it.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.deco_task_reward_chest: DrawableResource by lazy {
      // The lazy block runs once, on the first read, under Kotlin's default synchronized mode.
      // Every later read returns that same DrawableResource instance, so comparing results by
      // reference across reads is stable.
      DrawableResource("drawable:deco_task_reward_chest", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/deco_task_reward_chest.png", -1, -1),
      ))
    }

/**
 * The path ends in .webp. Like .png, it is decoded as a bitmap, because painterResource gives
 * vector or SVG handling only to .xml and .svg paths.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.generated_existing_splash: DrawableResource by lazy {
      // The id and the path both spell out the name generated_existing_splash. Renaming the Kotlin
      // property alone leaves the id and the file untouched, so rename all three together to keep
      // them matching.
      DrawableResource("drawable:generated_existing_splash", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/generated_existing_splash.webp", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.generated_new_user_guide_1: DrawableResource by lazy {
      // An empty qualifier set means this single item matches every locale, theme and density, so
      // it is always the one selected. A second item with qualifiers would be needed before the
      // library could choose between variants.
      DrawableResource("drawable:generated_new_user_guide_1", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/generated_new_user_guide_1.webp", -1, -1),
      ))
    }

/**
 * The .svg extension at the end of the path, not the _svg suffix in the name, sends this resource
 * to SVG rendering.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.hd_icon_line_svg: DrawableResource by lazy {
      // The two -1 arguments are the item's offset and size. With -1 the whole file is read,
      // rather than a byte slice of some larger file.
      DrawableResource("drawable:hd_icon_line_svg", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/hd_icon_line_svg.svg", -1, -1),
      ))
    }

/**
 * hd_icon_template_white (png) and hd_icon_template_white_svg (svg) are separate resources with
 * distinct ids and files. Requesting one never falls back to the other.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.hd_icon_template_white: DrawableResource by lazy {
      DrawableResource("drawable:hd_icon_template_white", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/hd_icon_template_white.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.hd_icon_template_white_svg: DrawableResource by lazy {
      // This SVG file is read only when a loader first asks for it. Building the DrawableResource
      // here just stores the id and the path string.
      DrawableResource("drawable:hd_icon_template_white_svg", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/hd_icon_template_white_svg.svg", -1, -1),
      ))
    }

/**
 * ic_coin_gold and icon_gold_coin further down point to different png files. Their names differ
 * only in order, so check which one a screen uses before editing either image.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_coin_gold: DrawableResource by lazy {
      DrawableResource("drawable:ic_coin_gold", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_coin_gold.png", -1, -1),
      ))
    }

/**
 * This is the first of the .xml paths. These files are parsed as vector drawable XML, so the file
 * has to be in that vector format and not arbitrary XML.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_4k: DrawableResource by lazy {
      // Nothing here checks that ic_mall_kind_4k.xml exists. A misspelled path shows up only when
      // a loader first reads the resource, never when this property is built.
      DrawableResource("drawable:ic_mall_kind_4k", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_4k.xml", -1, -1),
      ))
    }

/**
 * The ic_mall_kind_* vectors (4k, ad, cache, cast, download, resign, svip) share their suffixes
 * with the mall_card_art_* pngs below. The two sets are linked only by name, so nothing here keeps
 * them in step.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_ad: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_ad", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_ad.xml", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_cache: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_cache", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_cache.xml", -1, -1),
      ))
    }

/**
 * The id after "drawable:" and the file stem are the same string, ic_mall_kind_cast. Keeping that
 * match makes the id easy to map back to its file.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_cast: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_cast", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_cast.xml", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_download: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_download", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_download.xml", -1, -1),
      ))
    }

/**
 * Like the other mall kind icons, this one is a vector, so a single file serves every screen
 * density without density-qualified variants.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_resign: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_resign", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_resign.xml", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_kind_svip: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_kind_svip", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_kind_svip.xml", -1, -1),
      ))
    }

/**
 * The ic_mall_tab_* entries and ic_mall_user are also .xml vectors, so they use the same vector
 * handling as the kind icons above.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_tab_card: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_tab_card", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_tab_card.xml", -1, -1),
      ))
    }

/**
 * The name ic_mall_tab_danmaku_skin is used exactly as written, both in the id and in the file
 * name.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_tab_danmaku_skin: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_tab_danmaku_skin", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_tab_danmaku_skin.xml", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_tab_font: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_tab_font", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_tab_font.xml", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_mall_user: DrawableResource by lazy {
      DrawableResource("drawable:ic_mall_user", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_mall_user.xml", -1, -1),
      ))
    }

/**
 * The ic_sign_in_* group returns to png bitmaps. With only the empty-qualifier item, the same
 * pixel file is used on every screen density.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_chest: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_chest", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_chest.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_coin_stack: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_coin_stack", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_coin_stack.png", -1, -1),
      ))
    }

/**
 * Each item's path is relative to the packaged resource root. Moving the png into another folder
 * needs the matching path segment changed here.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_dialog_header: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_dialog_header", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_dialog_header.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_reward_coin_big: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_reward_coin_big", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_reward_coin_big.png", -1, -1),
      ))
    }

/**
 * The property is internal, so code outside this module cannot read ic_sign_in_streak_badge. A
 * public accessor would be needed to share it across modules.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_streak_badge: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_streak_badge", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_streak_badge.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_track_vip: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_track_vip", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_track_vip.png", -1, -1),
      ))
    }

/**
 * ic_sign_in_video_prompt_tv follows the same one-item, no-qualifier layout as every other sign-in
 * image, so swapping the file needs no change here as long as its name and extension stay the
 * same.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_sign_in_video_prompt_tv: DrawableResource by lazy {
      DrawableResource("drawable:ic_sign_in_video_prompt_tv", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_sign_in_video_prompt_tv.png", -1, -1),
      ))
    }

/**
 * A png is chosen for ic_vip_diamond, so it is drawn as a bitmap. Replacing it with a vector would
 * also need the path's extension changed to .xml or .svg.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.ic_vip_diamond: DrawableResource by lazy {
      DrawableResource("drawable:ic_vip_diamond", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/ic_vip_diamond.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.icon_coin_detail: DrawableResource by lazy {
      DrawableResource("drawable:icon_coin_detail", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/icon_coin_detail.png", -1, -1),
      ))
    }

/**
 * The id is a plain string made of the "drawable:" prefix plus the property name. Two properties
 * given the same id string would make them hard to tell apart, so every id here is distinct.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.icon_gift: DrawableResource by lazy {
      DrawableResource("drawable:icon_gift", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/icon_gift.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.icon_gold_coin: DrawableResource by lazy {
      DrawableResource("drawable:icon_gold_coin", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/icon_gold_coin.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.icon_task_mall: DrawableResource by lazy {
      DrawableResource("drawable:icon_task_mall", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/icon_task_mall.png", -1, -1),
      ))
    }

/**
 * img_crown uses the img_ prefix where the others use ic_ or icon_. The prefix is only part of the
 * name and changes nothing in how the resource is resolved.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.img_crown: DrawableResource by lazy {
      DrawableResource("drawable:img_crown", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/img_crown.png", -1, -1),
      ))
    }

/**
 * The mall_banner_* pngs are bitmaps with no qualifiers, so one file per banner serves every
 * configuration.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_banner_cards: DrawableResource by lazy {
      DrawableResource("drawable:mall_banner_cards", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_banner_cards.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_banner_danmaku: DrawableResource by lazy {
      DrawableResource("drawable:mall_banner_danmaku", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_banner_danmaku.png", -1, -1),
      ))
    }

/**
 * mall_card_art_4k begins the seven art pngs that mirror the ic_mall_kind_* suffixes. Adding a new
 * kind means adding a property here and one among the vectors if both images are shown.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_4k: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_4k", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_4k.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_ad: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_ad", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_ad.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_cache: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_cache", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_cache.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_cast: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_cast", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_cast.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_download: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_download", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_download.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_resign: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_resign", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_resign.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_card_art_svip: DrawableResource by lazy {
      DrawableResource("drawable:mall_card_art_svip", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_card_art_svip.png", -1, -1),
      ))
    }

/**
 * The name mall_font_banner_aa is kept exactly as it is, in the id, the file name and the property
 * name.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_font_banner_aa: DrawableResource by lazy {
      DrawableResource("drawable:mall_font_banner_aa", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_font_banner_aa.png", -1, -1),
      ))
    }

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_redeem_ticket: DrawableResource by lazy {
      DrawableResource("drawable:mall_redeem_ticket", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_redeem_ticket.png", -1, -1),
      ))
    }

/**
 * The set passed to DrawableResource holds a single item, written with a trailing comma. Adding
 * qualified variants means adding more ResourceItem entries inside this set.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.mall_sheet_header_art: DrawableResource by lazy {
      DrawableResource("drawable:mall_sheet_header_art", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/mall_sheet_header_art.png", -1, -1),
      ))
    }

/**
 * An accessor that is never read never runs its lazy block, so an unused resource costs only the
 * property itself.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.review_empty: DrawableResource by lazy {
      DrawableResource("drawable:review_empty", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/review_empty.png", -1, -1),
      ))
    }

/**
 * splash_bg_bottom is a png, while generated_existing_splash above is a webp. A new drawable
 * follows this same pattern: a property, a matching id and a path to a file placed in the drawable
 * folder.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
internal val Res.drawable.splash_bg_bottom: DrawableResource by lazy {
      DrawableResource("drawable:splash_bg_bottom", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(),
    "composeResources/com.yy.myuko.shared/drawable/splash_bg_bottom.png", -1, -1),
      ))
    }
