package com.yy.myuko.shared.presentation.screen.episode

/**
 * Set once the enter placeholder of a page has composed, and never reset; the page that replaces
 * the placeholder reads it to tell whether the placeholder's recommendations were on screen. A
 * plain field: it is written during composition and observed by nobody.
 */
class EnterPlaceholderShownMark {
    var value: Boolean = false
}
