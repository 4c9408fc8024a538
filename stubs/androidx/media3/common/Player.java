// Stand-in for androidx.media3.common.Player (Media3 common): the position-discontinuity types that analytics listeners receive.
package androidx.media3.common;

public interface Player {

  /** Automatic playback transition from one period in the timeline to the next. */
  int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
  /** Seek within the current period or to another period. */
  int DISCONTINUITY_REASON_SEEK = 1;
  /** Seek adjustment due to being unable to seek to the requested position. */
  int DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2;
  /** Discontinuity introduced by a skipped period. */
  int DISCONTINUITY_REASON_SKIP = 3;
  /** Discontinuity caused by the removal of the current period. */
  int DISCONTINUITY_REASON_REMOVE = 4;
  /** Discontinuity introduced internally. */
  int DISCONTINUITY_REASON_INTERNAL = 5;

  /** Position info describing a playback position involved in a discontinuity. */
  final class PositionInfo {
    public final int mediaItemIndex;
    public final int periodIndex;
    public final long positionMs;
    public final long contentPositionMs;

    public PositionInfo(int mediaItemIndex, int periodIndex, long positionMs, long contentPositionMs) {
      this.mediaItemIndex = mediaItemIndex;
      this.periodIndex = periodIndex;
      this.positionMs = positionMs;
      this.contentPositionMs = contentPositionMs;
    }
  }
}
