/*
 * Exercises reviews end to end against the backend server: use cases and ReviewRepositoryImpl over
 * an HTTP client, with each user given a separate settings store and a logged-in session.
 */
package com.yy.myuko.shared.data.review

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.review.api.ReviewApi
import com.yy.myuko.shared.data.review.repository.ReviewRepositoryImpl
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.usecase.DeleteVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewOverviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewsUseCase
import com.yy.myuko.shared.domain.review.usecase.LikeVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReportVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.SubmitVideoReviewUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Reviews through the use cases and ReviewRepositoryImpl against the backend stand-in, as two users. */
class ReviewRepositoryTest {
    /**
     * One client shared by all tests; sessions differ per user.
     */
    private val invoker = StandInClient.overHttp(server)

    /**
     * Each call makes a new settings store, so sessions of different accounts stay apart, and logs
     * the account in before returning.
     */
    private fun sessionOf(account: String): AuthSessionManager = runBlocking {
        StandInClient.session(StandInClient.newStoreSettings()).also { StandInClient.login(invoker, it, account, "d1") }
    }

    @Test
    fun submitListLikeReportAndDelete() = runBlocking {
        // Two repositories over the same client, one per account.
        val erin = ReviewRepositoryImpl(ReviewApi(invoker, sessionOf("erin"))) { null }
        val finn = ReviewRepositoryImpl(ReviewApi(invoker, sessionOf("finn"))) { null }
        // erin posts with the last declared rating.
        val posted = SubmitVideoReviewUseCase(erin)("102", ReviewRating.entries.last(), "很好看").getOrElse { error("$it") }.review

        val overview = GetVideoReviewOverviewUseCase(erin)("102").getOrElse { error("$it") }
        // The overview shows erin's own review and one rating.
        assertEquals(posted.id to 1, overview.myReview?.id to overview.summary.ratingCount)
        val seen = GetVideoReviewsUseCase(finn)("102", sortType = ReviewSortType.Latest).getOrElse { error("$it") }
        // finn, another user, sees erin's review in the latest list.
        assertEquals(listOf(posted.id), seen.reviews.map { it.id })

        val liked = LikeVideoReviewUseCase(finn)(posted.id, true).getOrElse { error("$it") }
        // finn's like sets liked and a count of 1.
        assertEquals(true to 1L, liked.isLiked to liked.likeCount)
        val report = ReportVideoReviewUseCase(finn)(posted.id, "spam", blockAuthor = true).getOrElse { error("$it") }
        // Both the report and the author block succeed.
        assertTrue(report.isReportSucceeded && report.isBlockSucceeded)

        // Only the author deletes; afterwards the video has no review left.
        assertTrue(DeleteVideoReviewUseCase(finn)(posted.id).isLeft())
        // erin, the author, deletes it.
        DeleteVideoReviewUseCase(erin)(posted.id).getOrElse { error("$it") }
        assertEquals(0, GetVideoReviewOverviewUseCase(erin)("102").getOrElse { error("$it") }.summary.ratingCount)
    }

    /** A signed-out reader gets a film's review overview and list; writing still needs a session. */
    @Test
    fun signedOutReaderSeesOthersReviewsButCannotSubmit() = runBlocking {
        val session = sessionOf("rita")
        val repository = ReviewRepositoryImpl(ReviewApi(invoker, session)) { null }
        // rita posts while signed in, then signs out on the same session.
        repository.submitReview("101", ReviewRating.Good, "好看").getOrElse { error("$it") }
        session.onLoggedOut()

        val overview = repository.getOverview("101").getOrElse { error("$it") }
        // Reading still works: the review count is 1.
        assertEquals(1, overview.reviewCount)
        // With no session the overview has no own review.
        assertEquals(null, overview.myReview)
        val page = repository.getReviews("101", 1, 20, ReviewSortType.Latest).getOrElse { error("$it") }
        assertEquals(listOf("好看"), page.reviews.map { it.content })
        // Writing without a session fails as Unauthorized.
        assertEquals(DomainError.Network.Unauthorized, repository.submitReview("101", ReviewRating.Poor, "匿名").leftOrNull())
    }

    companion object {
        /**
         * One server for the class, started before the tests and stopped after.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
