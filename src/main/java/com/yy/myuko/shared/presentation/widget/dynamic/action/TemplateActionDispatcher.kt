/*
 * Maps each template action to one host call, so navigation, toasts and tracking all go through
 * the TemplateActionHost. Two cases are guarded. A CallOp reaches the host only if its op is in
 * the allowed set. A url that fails to open, or an unknown action, produces a toast. The toast
 * text is also the throttle key, so repeats of the same hint are held back by the shared throttle.
 * Blocked or unknown actions are logged at warn level through a logger that is created lazily on
 * first use.
 */
package com.yy.myuko.shared.presentation.widget.dynamic.action

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction

private val templateActionLogger by lazy { logger("TemplateAction") }

fun dispatchTemplateAction(
    action: TemplateAction,
    host: TemplateActionHost,
    allowedOps: Set<String> = TemplateActionPolicy.allowedOps,
    hints: TemplateHintThrottle = TemplateHintThrottle.shared,
    log: (String) -> Unit = { line -> templateActionLogger.w { line } },
) {
    when (action) {
        is TemplateAction.HomeTab -> host.toHomeTab(action.tab)
        is TemplateAction.VideoDetail -> host.toVideoDetail(action.videoId)
        is TemplateAction.Play -> host.toPlay(action.videoId, action.episode)
        TemplateAction.VipCenter -> host.toMemberCenter()
        TemplateAction.Welfare -> host.toWelfare()
        is TemplateAction.Search -> host.toSearch(action.keyword)
        TemplateAction.Calendar -> host.toCalendar()
        TemplateAction.Mine -> host.toMine()
        TemplateAction.Settings -> host.toSettings()
        is TemplateAction.TemplatePage -> host.toTemplatePage(action.id)
        is TemplateAction.AppPage -> host.toAppPage(action.page, action.args)
        is TemplateAction.InAppWeb -> openOrHint(action.url, host, hints)
        is TemplateAction.ExternalBrowser -> openOrHint(action.url, host, hints)
        is TemplateAction.Toast -> host.toast(action.text)
        is TemplateAction.Track -> host.track("tpl_${action.event}")
        is TemplateAction.CallOp -> {
            // An op outside allowedOps is only logged and never reaches the host; an empty set
            // blocks every op.
            if (action.op in allowedOps) {
                host.callOp(action.op, action.params)
            } else {
                log("template_action_call_blocked op=${action.op}")
            }
        }
        is TemplateAction.Unknown -> {
            // A repeat suppressed by the throttle is neither logged nor shown.
            if (hints.shouldShow("当前版本打不开，请先升级")) {
                log("template_action_unknown to=${action.to}")
                host.toast("当前版本打不开，请先升级")
            }
        }
    }
}

/**
 * In-app and external links both go through openBrowser. Because && short-circuits, the throttle
 * is consulted only after openBrowser returns false.
 */
private fun openOrHint(url: String, host: TemplateActionHost, throttle: TemplateHintThrottle) {
    if (!host.openBrowser(url) && throttle.shouldShow("打不开这个链接")) {
        host.toast("打不开这个链接")
    }
}
