/*
 * Immutable display data for one privilege entry, holding its key, name, value text and the
 * MemberBenefit given as iconSource.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.MemberBenefit

data class PrivilegeCell(
    val key: String,
    val name: String,
    val value: String,
    val iconSource: MemberBenefit,
)
