/*
 * Pairs a route with string parameters; equality compares the route and the map contents.
 */
package com.yy.myuko.shared.domain.notification.model

data class NoticeAction(
    val route: String,
    val params: Map<String, String>,
)
