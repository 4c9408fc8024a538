package com.yy.myuko.shared.domain.link

/** Schemes of links that are handed to the system as contact links. */
private val SYSTEM_CONTACT_SCHEMES = setOf("mailto", "tel")

/** True when [raw] passes the raw-text check and its scheme is a contact scheme (mailto or tel). */
public fun isSystemContactLink(raw: String): Boolean =
    LinkRules.checkRawText(raw) == null && LinkRules.parseScheme(raw) in SYSTEM_CONTACT_SCHEMES

/** Decides how a notice WebView handles a navigation to [url]. Without a leaving gesture only https
 *  and about:blank stay in the WebView and everything else is blocked; with one, about:blank stays,
 *  contact schemes go to the system and everything else goes through the external gate. */
internal fun routeNoticeHtmlNavigation(url: String, leavingRequested: Boolean): NoticeHtmlNavigation {
    val scheme = LinkRules.parseScheme(url)
    // Matched by prefix, so "about:blank#top" also counts; other about: URLs are blocked or gated.
    val aboutBlank = scheme == "about" && url.lowercase().startsWith("about:blank")
    // Without a leaving gesture, http, mailto and tel are all blocked.
    if (!leavingRequested) {
        return if (scheme == "https" || aboutBlank)
            NoticeHtmlNavigation.StayInWebView
        else NoticeHtmlNavigation.Block
    }
    if (aboutBlank) return NoticeHtmlNavigation.StayInWebView
    // Contact links bypass the external gate only after a leaving gesture.
    if (scheme in SYSTEM_CONTACT_SCHEMES) return NoticeHtmlNavigation.SystemContact
    return NoticeHtmlNavigation.ExternalGate
}
