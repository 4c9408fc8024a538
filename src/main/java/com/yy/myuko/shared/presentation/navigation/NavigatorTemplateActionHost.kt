/*
 * Turns actions from dynamic templates into app navigation, toasts, link opening and tracking.
 * rememberNavigatorTemplateActionHost reads the toaster, URI handler and a template-action link
 * opener from the composition, then builds one host from them together with the navigator and
 * origin. The host maps tab names and page keys to router objects and navigates to them. Page keys
 * it does not know go to appPageRouter, and a page that opens nothing is logged. The origin names
 * the source in log lines and is the scene of tracked events.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.domain.link.LinkSource
import com.yy.myuko.shared.presentation.link.ExternalLinkOpener
import com.yy.myuko.shared.presentation.link.rememberExternalLinkOpener
import com.yy.myuko.shared.presentation.screen.main.MainPage
import com.yy.myuko.shared.presentation.widget.dynamic.action.TemplateActionHost
import kotlinx.serialization.json.JsonObject
import org.koin.mp.KoinPlatform

/** Where a template action came from: the app's own templates, or a link from outside (push, deep link). */
enum class TemplateActionOrigin { InApp, ExternalDeepLink }

/** A [TemplateActionHost] that opens the app's routes through [navigator]. */
@Composable
fun rememberNavigatorTemplateActionHost(
    navigator: MyukoNavigator,
    origin: TemplateActionOrigin = TemplateActionOrigin.InApp,
): TemplateActionHost {
    val toaster = LocalToaster.current
    val uriHandler = LocalUriHandler.current
    val linkOpener = rememberExternalLinkOpener(LinkSource.TemplateAction)
    // A new host is built only when one of these five values changes; otherwise recompositions
    // reuse the same instance.
    return remember(navigator, origin, toaster, uriHandler, linkOpener) {
        NavigatorTemplateActionHost(navigator, origin, toaster, uriHandler, linkOpener)
    }
}

internal class NavigatorTemplateActionHost(
    private val navigator: MyukoNavigator,
    private val origin: TemplateActionOrigin,
    private val toaster: Toaster,
    private val uriHandler: UriHandler,
    private val linkOpener: ExternalLinkOpener,
) : TemplateActionHost {
    /**
     * Keyed by the lowercased enum name, matching the lowercasing in toHomeTab, so "ME" and "me"
     * both find MainPage.Me.
     */
    private val mainPages = MainPage.entries.associateBy { it.name.lowercase() }

    override fun toHomeTab(tab: String) {
        // A tab key that matches no page, including an empty one, opens Home: "task" gives
        // MainRouter.Task, and "foo" gives MainRouter.Home.
        val router = when (mainPages[tab.lowercase()] ?: MainPage.Home) {
            MainPage.Home -> MainRouter.Home
            MainPage.NewFilm -> MainRouter.NewFilm
            MainPage.Task -> MainRouter.Task
            MainPage.Me -> MainRouter.Me
        }
        navigator.navigate(router) { launchSingleTop = true }
    }

    override fun toVideoDetail(videoId: String) =
        navigator.navigate(EpisodeRouter(videoId = videoId, startsPlaybackOnEnter = false))

    override fun toPlay(videoId: String, episode: Int) =
        navigator.navigate(EpisodeRouter(videoId = videoId, initialEpisodeNum = episode, startsPlaybackOnEnter = true))

    override fun toMemberCenter() = navigator.navigate(MemberCenterRouter)

    override fun toWelfare() = navigator.navigate(WelfareRouter)

    override fun toSearch(keyword: String?) = navigator.navigate(SearchRouter(keyword = keyword))

    override fun toCalendar() = navigator.navigate(CalendarRouter)

    /**
     * MainPage.Me.name lowercases to the "me" key, so this always reaches MainRouter.Me.
     */
    override fun toMine() = toHomeTab(MainPage.Me.name)

    override fun toSettings() = navigator.navigate(SettingRouter())

    override fun toTemplatePage(id: String) = navigator.navigate(TemplatePageRouter(id))

    /** Opens the app page [page] names; an unknown page key is logged and dropped. */
    override fun toAppPage(page: String, args: Map<String, String>) {
        // A branch yields null when its required argument is missing, so the elvis below logs it
        // the same way as an unknown page; for "play" with episode "abc", toIntOrNull gives null
        // and nothing opens.
        when (page) {
            "video" -> args["videoId"]?.let(::toVideoDetail)
            "play" -> args["videoId"]?.let { id -> args["episode"]?.toIntOrNull()?.let { toPlay(id, it) } }
            "template" -> args["id"]?.let(::toTemplatePage)
            "vip" -> toMemberCenter()
            "welfare" -> toWelfare()
            "calendar" -> toCalendar()
            "mine" -> toMine()
            "settings" -> toSettings()
            else -> appPageRouter(page, args)?.let { navigateToAppPageRoute(navigator, it) }
        } ?: log.w { "template_app_page_unknown page=$page origin=$origin" }
    }

    /** Opens [url] through the template link gate (reject tip, confirm dialog or direct launch). */
    override fun openBrowser(url: String): Boolean = linkOpener.open(url)

    override fun toast(text: String) = toaster.show(text)

    override fun track(event: String) {
        // Tracking is skipped without error when no Koin instance is running or no BehaviorTracker
        // is registered; the scene is the origin name, InApp or ExternalDeepLink.
        KoinPlatform.getKoinOrNull()?.getOrNull<BehaviorTracker>()?.track(name = event, scene = origin.name)
    }

    override fun callOp(op: String, params: JsonObject) {
        log.w { "template_call_op_unhandled op=$op origin=$origin" }
    }

    private companion object {
        val log = logger("TemplateActionHost")
    }
}
