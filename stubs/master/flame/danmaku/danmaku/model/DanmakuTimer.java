// Stand-in for master.flame.danmaku.danmaku.model.DanmakuTimer (DanmakuFlameMaster): the danmaku clock.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
  public long currMillisecond;
  private long lastInterval;

  public DanmakuTimer() {}

  public DanmakuTimer(long curr) {
    update(curr);
  }

  /** Moves the clock to {@code curr} and returns the step from the previous time. */
  public long update(long curr) {
    lastInterval = curr - currMillisecond;
    currMillisecond = curr;
    return lastInterval;
  }

  public long add(long mills) {
    return update(currMillisecond + mills);
  }

  public long lastInterval() {
    return lastInterval;
  }
}
