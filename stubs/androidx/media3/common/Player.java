// Stand-in for androidx.media3.common.Player (Media3 common): the position-discontinuity types that analytics listeners receive.
package androidx.media3.common;

public interface Player {

  /** Seek within the current period or to another period. */
  int DISCONTINUITY_REASON_SEEK = 1;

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
