/*
 * Drives two playback use cases against hand-built repositories. Reporting progress must save the
 * input to play history and, only when that save succeeds, remember the player line for the video.
 * Resolving a resume position reads the stored record for an episode key. History fakes the
 * history repository with a dynamic proxy whose saved list and local record the tests set and
 * inspect. Selection keeps line choices in a map, and loggedOut pins the login state.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.usecase.ContinueWatchingPosition
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Progress reports reaching the play history, and resume positions read back from it. */
class PlaybackProgressUseCasesTest {
    /**
     * Every savePlayHistory call returns saveResult; passing a Left lets a test simulate a failed
     * write while the input is still appended to saved.
     */
    private class History(var saveResult: Either<PlayHistoryError, Unit> = Unit.right()) {
        val saved = mutableListOf<SavePlayHistoryInput>()
        /**
         * getHistoryByVideo returns this record as a Right whatever video id is asked, so one
         * record answers every key a test resolves.
         */
        var local: PlayHistory? = null

        /** Only the members these use cases call are answered; suspend calls get their result before the continuation. */
        val repository: PlayHistoryRepository = Proxy.newProxyInstance(
            PlayHistoryRepository::class.java.classLoader,
            arrayOf(PlayHistoryRepository::class.java),
        ) { _, method, args ->
            when (method.name) {
                "savePlayHistory" -> { saved += args[0] as SavePlayHistoryInput; saveResult }
                "getHistoryByVideo" -> local.right()
                "peekCachedCloudHistory" -> null
                else -> error("not used: ${method.name}")
            }
        } as PlayHistoryRepository
    }

    /**
     * Keeps the last player code per video id; getPlayerCode gives null for a video never saved,
     * and neither call ever returns a Left.
     */
    private class Selection : PlayerSelectionRepository {
        val remembered = mutableMapOf<String, String>()
        override suspend fun getPlayerCode(videoId: String): Either<DomainError, String?> = remembered[videoId].right()
        override suspend fun savePlayerCode(videoId: String, playerCode: String): Either<DomainError, Unit> {
            remembered[videoId] = playerCode
            return Unit.right()
        }
    }

    /**
     * Answers getLoginState with a flow fixed at LoggedOut and throws for any other member, so an
     * unexpected call fails the test.
     */
    private val loggedOut: AuthRepository = Proxy.newProxyInstance(
        AuthRepository::class.java.classLoader,
        arrayOf(AuthRepository::class.java),
    ) { _, method, _ ->
        if (method.name == "getLoginState") MutableStateFlow<LoginState>(LoginState.LoggedOut) else error("not used: ${method.name}")
    } as AuthRepository

    /**
     * Builds a report for video 42 on line2, episode 3 of a 600 000 ms episode; the saved-list
     * check compares a freshly built input against what the proxy recorded.
     */
    private fun input(positionMs: Long) = SavePlayHistoryInput(
        videoId = "42", videoTitle = "T", coverUrl = "", playerCode = "line2", episodeNum = 3,
        episodeName = "第3集", positionMs = positionMs, durationMs = 600_000L, lastPlayTime = 1L, cloudFlush = true,
    )

    /**
     * A stored row for the same video and episode; only the line and position vary, so a test can
     * make the record match or miss a key's line.
     */
    private fun record(playerCode: String, positionMs: Long) = PlayHistory(
        viewerKey = "v", videoId = "42", videoTitle = "T", playerCode = playerCode, episodeNum = 3,
        episodeName = "第3集", playPositionMs = positionMs, durationMs = 600_000L, createdAt = 0L, updatedAt = 0L,
    )

    @Test
    fun progressReportIsSavedToHistoryAndRemembersTheLine() = runBlocking {
        val history = History()
        val selection = Selection()
        val result = ReportPlaybackProgressUseCase(history.repository, selection)(input(90_000L))

        assertTrue(result.isRight())
        // Exactly one recorded element shows a single save per report, and the line is remembered
        // under video id 42.
        assertEquals(listOf(input(90_000L)), history.saved)
        assertEquals("line2", selection.remembered["42"])
    }

    @Test
    fun failedSaveIsReportedAndTheLineIsNotRemembered() = runBlocking {
        val history = History(PlayHistoryError.SaveFailed("disk").left())
        val selection = Selection()
        val result = ReportPlaybackProgressUseCase(history.repository, selection)(input(90_000L))

        // The history error comes back inside the playback error hierarchy with its message kept,
        // and the empty map shows the line is stored only after a successful save.
        assertEquals(PlaybackError.History.SaveFailed("disk"), result.leftOrNull())
        assertTrue(selection.remembered.isEmpty())
    }

    @Test
    fun resumePositionComesFromTheSameEpisodeAndLine() = runBlocking {
        val history = History().apply { local = record("line2", 90_000L) }
        val useCase = ResolveContinueWatchingUseCase(history.repository, loggedOut)
        // This key matches the record's video, line2 and episode, so the first lookup resumes at
        // 90 000 ms of 600 000 ms.
        val key = EpisodeKey("42", "line2", "第3集", 3)

        assertEquals(ContinueWatchingPosition(90_000L, 600_000L), useCase.resolvePosition(key))
        // Another line has no record of its own; after a line switch the previous line's position is carried over.
        val other = key.copy(playerCode = "line1")
        assertNull(useCase.resolvePosition(other))
        // The new key is passed first and the previous key second; the position comes from the
        // previous line's record.
        assertEquals(ContinueWatchingPosition(90_000L, 600_000L), useCase.resolvePositionAfterLineSwitch(other, key))
        // A position inside the end window is not resumed.
        history.local = record("line2", 595_000L)
        // 595 000 ms leaves only 5 000 ms of the 600 000 ms episode, so nothing is resumed, while
        // 90 000 ms left 510 000 ms and was resumed.
        assertNull(useCase.resolvePosition(key))
    }
}
