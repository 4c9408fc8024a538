package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/** All films of [categoryId], opened on the tag [initialTagName] when one is given. */
@Serializable
data class FilmsRouter(val categoryId: String, val initialTagName: String? = null) : NavRouter

/**
 * Search; [transitionKey] ties the search bar's shared transition to the page it came from, and a
 * [keyword] given (a template's search action) is searched when the page opens.
 */
@Serializable
data class SearchRouter(val transitionKey: String? = null, val keyword: String? = null) : NavRouter

/** Feedback, with the playback context it was opened from, when there is one. */
@Serializable
data class FeedbackRouter(
    val source: String? = null,
    val videoId: String? = null,
    val sourcePage: String? = null,
    val episodeNum: Int? = null,
    val episodeName: String? = null,
    val playerCode: String? = null,
) : NavRouter

/** One feedback thread. */
@Serializable
data class FeedbackDetailRouter(val id: String) : NavRouter

/** The user agreement, or the privacy policy when [privacy] is true. */
@Serializable
data class AgreementRouter(val privacy: Boolean) : NavRouter

/** Settings; [phone] and [email] are the account's bound contacts shown there. */
@Serializable
data class SettingRouter(val phone: String? = null, val email: String? = null) : NavRouter

/** The skin store, opened on [tab] and its [subTab] when given. */
@Serializable
data class SkinStoreRouter(val tab: String? = null, val subTab: String? = null) : NavRouter

/** Casting [videoUrl] of the play session [sessionId]; [reselectDevice] opens the device list first. */
@Serializable
data class CastRouter(val sessionId: String, val videoUrl: String, val reselectDevice: Boolean = false) : NavRouter

/** Picking episodes of [videoId] to download, starting on the player source [code]. */
@Serializable
data class DownloadSelectRouter(val videoId: String, val code: String? = null) : NavRouter

/** The downloaded episodes of [videoId]. */
@Serializable
data class DownloadedEpisodeDetailRouter(val videoId: String) : NavRouter

/** Confirming a PC login scanned from [scanCode], with the PC's details from the scan. */
@Serializable
data class ScanLoginConfirmRouter(
    val scanCode: String,
    val pcDeviceName: String? = null,
    val platform: String? = null,
    val ipRegion: String? = null,
    val createdAt: String? = null,
) : NavRouter

/** Confirming a PC scan scene other than login, by [scanCode]. */
@Serializable
data class PcScanSceneConfirmRouter(val scanCode: String) : NavRouter

/** The detail page of the skin [skinId]. */
@Serializable
data class SkinDetailRouter(val skinId: String) : NavRouter
