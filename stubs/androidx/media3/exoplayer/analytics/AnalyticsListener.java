// Stand-in for androidx.media3.exoplayer.analytics.AnalyticsListener (Media3 ExoPlayer): the listener type a player notifies; every callback defaults to nothing.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Player;

public interface AnalyticsListener {

  /** Time information of an event. */
  final class EventTime {
    /** Elapsed real-time as returned by SystemClock.elapsedRealtime() at the time of the event. */
    public final long realtimeMs;
    /** Playback position in the current content, in milliseconds. */
    public final long currentPlaybackPositionMs;

    public EventTime(long realtimeMs, long currentPlaybackPositionMs) {
      this.realtimeMs = realtimeMs;
      this.currentPlaybackPositionMs = currentPlaybackPositionMs;
    }
  }

  default void onPositionDiscontinuity(
      EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}
}
