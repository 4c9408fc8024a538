package com.yy.myuko.business.videodownload.persistence

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VideoCacheLookup_Impl(
  private val __db: RoomDatabase,
) : VideoCacheLookup {
  companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }


  override suspend fun findPart(
    vid: Long,
    episodeNum: Int,
    quality: String,
    playerCode: String,
  ): VideoPartEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM video_part
        |        WHERE vid = ? AND episodeNum = ?
        |              AND quality = ? AND playerCode = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, episodeNum.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, quality)
        _argIndex = 4
        _stmt.bindText(_argIndex, playerCode)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: VideoPartEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _result = VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getTask(vid: Long): VideoTaskEntity? {
    val _sql: String = "SELECT * FROM video_task WHERE vid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfCoverLocalPath: Int = getColumnIndexOrThrow(_stmt, "coverLocalPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _columnIndexOfTotalSizeBytes: Int = getColumnIndexOrThrow(_stmt, "totalSizeBytes")
        val _columnIndexOfLegacyVid: Int = getColumnIndexOrThrow(_stmt, "legacyVid")
        val _columnIndexOfLocalOnly: Int = getColumnIndexOrThrow(_stmt, "localOnly")
        val _result: VideoTaskEntity?
        if (_stmt.step()) {
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpCoverLocalPath: String?
          if (_stmt.isNull(_columnIndexOfCoverLocalPath)) {
            _tmpCoverLocalPath = null
          } else {
            _tmpCoverLocalPath = _stmt.getText(_columnIndexOfCoverLocalPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          val _tmpTotalSizeBytes: Long
          _tmpTotalSizeBytes = _stmt.getLong(_columnIndexOfTotalSizeBytes)
          val _tmpLegacyVid: Long?
          if (_stmt.isNull(_columnIndexOfLegacyVid)) {
            _tmpLegacyVid = null
          } else {
            _tmpLegacyVid = _stmt.getLong(_columnIndexOfLegacyVid)
          }
          val _tmpLocalOnly: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLocalOnly).toInt()
          _tmpLocalOnly = _tmp != 0
          _result = VideoTaskEntity(_tmpVid,_tmpCoverUrl,_tmpCoverLocalPath,_tmpCreatedAt,_tmpLastAccessedAt,_tmpTotalSizeBytes,_tmpLegacyVid,_tmpLocalOnly)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun hasPartForEpisode(vid: Long, episodeNum: Int): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM video_part WHERE vid = ? AND episodeNum = ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        _argIndex = 2
        _stmt.bindLong(_argIndex, episodeNum.toLong())
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun observePartsByVideo(vid: Long): Flow<List<VideoPartEntity>> {
    val _sql: String = "SELECT * FROM video_part WHERE vid = ?"
    return createFlow(__db, true, arrayOf("video_part")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, vid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVid: Int = getColumnIndexOrThrow(_stmt, "vid")
        val _columnIndexOfPlayerCode: Int = getColumnIndexOrThrow(_stmt, "playerCode")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfProtocolType: Int = getColumnIndexOrThrow(_stmt, "protocolType")
        val _columnIndexOfMediaFileExt: Int = getColumnIndexOrThrow(_stmt, "mediaFileExt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfHlsSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentIndex")
        val _columnIndexOfHlsSegmentCount: Int = getColumnIndexOrThrow(_stmt, "hlsSegmentCount")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfEpisodeNum: Int = getColumnIndexOrThrow(_stmt, "episodeNum")
        val _columnIndexOfHeadersJson: Int = getColumnIndexOrThrow(_stmt, "headersJson")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "sourceFingerprint")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _result: MutableList<VideoPartEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoPartEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVid: Long
          _tmpVid = _stmt.getLong(_columnIndexOfVid)
          val _tmpPlayerCode: String
          _tmpPlayerCode = _stmt.getText(_columnIndexOfPlayerCode)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpProtocolType: String?
          if (_stmt.isNull(_columnIndexOfProtocolType)) {
            _tmpProtocolType = null
          } else {
            _tmpProtocolType = _stmt.getText(_columnIndexOfProtocolType)
          }
          val _tmpMediaFileExt: String?
          if (_stmt.isNull(_columnIndexOfMediaFileExt)) {
            _tmpMediaFileExt = null
          } else {
            _tmpMediaFileExt = _stmt.getText(_columnIndexOfMediaFileExt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Float
          _tmpProgress = _stmt.getDouble(_columnIndexOfProgress).toFloat()
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpHlsSegmentIndex: Int
          _tmpHlsSegmentIndex = _stmt.getLong(_columnIndexOfHlsSegmentIndex).toInt()
          val _tmpHlsSegmentCount: Int
          _tmpHlsSegmentCount = _stmt.getLong(_columnIndexOfHlsSegmentCount).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpEpisodeNum: Int
          _tmpEpisodeNum = _stmt.getLong(_columnIndexOfEpisodeNum).toInt()
          val _tmpHeadersJson: String?
          if (_stmt.isNull(_columnIndexOfHeadersJson)) {
            _tmpHeadersJson = null
          } else {
            _tmpHeadersJson = _stmt.getText(_columnIndexOfHeadersJson)
          }
          val _tmpSourceFingerprint: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprint)) {
            _tmpSourceFingerprint = null
          } else {
            _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          }
          val _tmpQualityLabel: String?
          if (_stmt.isNull(_columnIndexOfQualityLabel)) {
            _tmpQualityLabel = null
          } else {
            _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          }
          _item =
              VideoPartEntity(_tmpId,_tmpVid,_tmpPlayerCode,_tmpSourceUrl,_tmpLocalPath,_tmpProtocolType,_tmpMediaFileExt,_tmpStatus,_tmpProgress,_tmpDownloadedBytes,_tmpTotalBytes,_tmpHlsSegmentIndex,_tmpHlsSegmentCount,_tmpRetryCount,_tmpErrorMessage,_tmpUpdatedAt,_tmpQuality,_tmpEpisodeNum,_tmpHeadersJson,_tmpSourceFingerprint,_tmpQualityLabel)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }
}
