/*
 * Holds the wire shapes of a single review and of the score summary returned after a submit, and
 * maps them to VideoReview and ReviewSummaryUpdate. titleCapVersion is not part of an item:
 * callers pass the value from the enclosing list, overview or submit answer, and it defaults to 0.
 * The rating is matched to a ReviewRating entry by its score; for example, a rating of 8 finds the
 * entry whose score is 8.
 */
package com.yy.myuko.shared.data.review.model

import com.yy.myuko.shared.data.user.model.UserTitleApiData
import com.yy.myuko.shared.data.user.model.toDomain
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSummaryUpdate
import com.yy.myuko.shared.domain.review.model.VideoReview
import kotlinx.serialization.Serializable

/** 一条影评；[rating] 为 2/4/6/8/10 分。 */
@Serializable
data class ReviewApiItem(
    val id: String = "",
    val videoId: String = "",
    val userId: String = "",
    val userNickname: String = "",
    val userAvatar: String = "",
    val badgeText: String? = null,
    val rating: Int = 0,
    val content: String = "",
    val createdAt: Long = 0,
    val likeCount: Long = 0,
    val isLiked: Boolean = false,
    val isSelf: Boolean = false,
    val userTitles: List<UserTitleApiData> = emptyList(),
    val isMember: Boolean = false,
    val levelId: String = "",
)

/** 提交后的评分摘要。 */
@Serializable
data class ReviewSummaryBriefApiData(
    val score: Double? = null,
    val ratingCount: Int = 0,
    val reviewCount: Int = 0,
)

/** 不认识的分数按 [ReviewRating.UNRATED]；空 levelId 为 null。 */
fun ReviewApiItem.toDomain(titleCapVersion: Int = 0): VideoReview = VideoReview(
    id = id,
    videoId = videoId,
    authorId = userId,
    authorName = userNickname,
    avatarUrl = userAvatar,
    badgeText = badgeText,
    rating = ReviewRating.entries.firstOrNull { it.score == rating } ?: ReviewRating.UNRATED,
    content = content,
    createdAtMillis = createdAt,
    likeCount = likeCount,
    isLiked = isLiked,
    isOwn = isSelf,
    titles = userTitles.map { it.toDomain() },
    isMember = isMember,
    levelId = levelId.ifBlank { null },
    titleCapVersion = titleCapVersion,
)

/**
 * Passes the three values straight through, and a null score stays null.
 */
fun ReviewSummaryBriefApiData.toDomain(): ReviewSummaryUpdate = ReviewSummaryUpdate(score, ratingCount, reviewCount)
