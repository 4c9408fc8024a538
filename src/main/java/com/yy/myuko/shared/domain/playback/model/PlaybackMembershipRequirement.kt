package com.yy.myuko.shared.domain.playback.model

import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel

/** Which membership a play that was refused for membership needs. */
sealed interface PlaybackMembershipRequirement {
    /** The answer named no level: the lowest enabled paid level stands for it. */
    data object Unknown : PlaybackMembershipRequirement
}

/** The catalog's level that meets [requirement]; null when the catalog has none. */
fun resolveRequiredLevel(catalog: MembershipCatalog, requirement: PlaybackMembershipRequirement): MembershipLevel? =
    when (requirement) {
        PlaybackMembershipRequirement.Unknown -> catalog.paidLevels().firstOrNull { it.enabled }
    }
