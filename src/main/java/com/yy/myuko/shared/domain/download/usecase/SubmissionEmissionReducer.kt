package com.yy.myuko.shared.domain.download.usecase

import com.yy.myuko.shared.domain.download.BatchDownloadSubmission

internal class SubmissionEmissionReducer {
    suspend fun reduce(
        state: SubmissionEmissionState,
        event: Pair<String, List<BatchDownloadSubmission>>
    ): SubmissionEmissionState {
        val ownerKey = event.first
        val snapshot = event.second
        // A new ownerKey starts with an empty set, so its whole first snapshot is emitted.
        val seen = if (state.ownerKey == ownerKey) state.seenIds else emptySet<String>()
        // Example: seen {a,b}, snapshot [b,c] emits [c]; seen becomes {a,b,c}.
        val newSubmissions = snapshot.filterNot { it.submissionId in seen }
        return SubmissionEmissionState(
            ownerKey = ownerKey,
            seenIds = seen + snapshot.map { it.submissionId },
            emittedSubmissions = newSubmissions
        )
    }
}

/** What the reducer keeps per owner: the ids seen so far, and the submissions new in the last snapshot. */
internal data class SubmissionEmissionState(
    val ownerKey: String?,
    val seenIds: Set<String>,
    val emittedSubmissions: List<BatchDownloadSubmission>,
)
