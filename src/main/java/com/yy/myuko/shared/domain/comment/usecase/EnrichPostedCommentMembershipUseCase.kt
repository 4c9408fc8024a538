package com.yy.myuko.shared.domain.comment.usecase

import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * A freshly posted comment comes back without the author's member level; the poster is the
 * signed-in user, so the level of the current membership is filled in when the server left it out.
 */
class EnrichPostedCommentMembershipUseCase(private val membershipRepository: MembershipRepository) {
    operator fun invoke(comment: Comment): Comment {
        if (!comment.levelId.isNullOrBlank()) return comment
        val active = membershipRepository.currentMembership.value as? CurrentMembership.Active ?: return comment
        return comment.copy(levelId = active.level.levelId)
    }
}
