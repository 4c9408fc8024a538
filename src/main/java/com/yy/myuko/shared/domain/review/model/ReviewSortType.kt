package com.yy.myuko.shared.domain.review.model

/** Order of a video's public reviews; [apiValue] is what the server takes as `sortBy`. */
enum class ReviewSortType(val apiValue: String) {
    Hot("hot"),
    Latest("new"),
}
