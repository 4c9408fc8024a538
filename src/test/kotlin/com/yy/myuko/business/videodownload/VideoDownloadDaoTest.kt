/*
 * Runs the video download DAO against an in-memory Room database on the bundled SQLite driver,
 * made fresh for each test instance and closed after it. part builds a row for a given vid and
 * episode with fixed player, quality and URL. One test follows a part through insert, duplicate
 * ignore, progress update, in-flight and observe queries, and cascade delete. The other moves a
 * legacy task's parts to a new vid.
 */
package com.yy.myuko.business.videodownload

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDatabase_Impl
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoDownloadDaoTest {
    /**
     * The generated _Impl class is passed explicitly as the database factory.
     */
    private val db: VideoDownloadDatabase = Room.inMemoryDatabaseBuilder<VideoDownloadDatabase> { VideoDownloadDatabase_Impl() }
        .setDriver(BundledSQLiteDriver())
        .build()
    private val dao = db.getVideoDownloadDao()

    @After
    fun close() = db.close()

    /**
     * Player and quality are fixed, so two rows clash on the unique index only when vid and
     * episode match.
     */
    private fun part(vid: Long, episode: Int, status: String = "QUEUED") = VideoPartEntity(
        vid = vid, playerCode = "p1", sourceUrl = "https://cdn/v.m3u8", localPath = "/d/$vid/$episode",
        status = status, updatedAt = 1L, quality = "hd", episodeNum = episode,
    )

    @Test
    fun partsGetIdsProgressAndFollowTheirTask() = runBlocking {
        dao.insertTask(VideoTaskEntity(vid = 7, coverUrl = "c", createdAt = 1, lastAccessedAt = 1))
        val id = dao.insertPart(part(7, 1))
        assertTrue(id > 0)
        // Same vid/episode/quality/player: the unique index makes the IGNORE insert a no-op.
        assertEquals(-1L, dao.insertPartIgnore(part(7, 1)))
        // Arguments are positional; the asserts tie 500 to downloadedBytes and 3 to
        // hlsSegmentIndex, and the other values go unchecked.
        dao.updateProgress(id, 0.5f, 500, 1000, 3, 2)
        val stored = dao.getPart(id)!!
        assertEquals(500L, stored.downloadedBytes)
        assertEquals(3, stored.hlsSegmentIndex)
        assertEquals(listOf(id), dao.getInFlightParts().map { it.id })
        assertEquals(1, dao.observeAllTasks().first().single().parts.size)
        // Deleting the task removes its parts (foreign key cascade).
        dao.deleteTask(dao.getTask(7)!!)
        assertNull(dao.getPart(id))
    }

    @Test
    fun replaceLegacyTaskMovesPartsToTheNewVid() = runBlocking {
        dao.insertTask(VideoTaskEntity(vid = 100, coverUrl = "c", createdAt = 1, lastAccessedAt = 1))
        dao.insertPart(part(100, 2, status = "COMPLETED"))
        dao.replaceLegacyTask(100, VideoTaskEntity(vid = 5, coverUrl = "c", createdAt = 1, lastAccessedAt = 1, legacyVid = 100))
        assertNull(dao.getTask(100))
        assertEquals(listOf(2), dao.getPartsForTask(5).map { it.episodeNum })
        assertEquals(listOf(100L to 5L), dao.listMappedLegacyVids().map { it.legacyVid to it.vid })
        assertEquals(1, dao.listCompletedParts().size)
    }
}
