/*
 * Holds two separate session overview lists, grid and dynamic; either can be empty.
 */
package com.yy.myuko.shared.domain.notification.model

data class MsgCenterData(
    val grid: List<SessionOverview>,
    val dynamic: List<SessionOverview>,
)
