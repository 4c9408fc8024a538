// Stand-in for master.flame.danmaku.danmaku.model.BaseDanmaku (DanmakuFlameMaster): one danmaku, its text, style, time and place.
package master.flame.danmaku.danmaku.model;

/**
 * Duration here is a plain long of milliseconds, where the library wraps it in a Duration object;
 * nothing here lays a danmaku out, so x and y stay 0.
 */
public abstract class BaseDanmaku {
  public static final int TYPE_SCROLL_RL = 1;
  public static final int TYPE_SCROLL_LR = 6;
  public static final int TYPE_FIX_TOP = 5;
  public static final int TYPE_FIX_BOTTOM = 4;
  public static final int TYPE_SPECIAL = 7;
  public static final int VISIBLE = 1;
  public static final int INVISIBLE = 0;

  public long time;
  public CharSequence text;
  public int textColor;
  public int textShadowColor;
  public int underlineColor;
  public int borderColor;
  public float textSize = -1;
  public int padding;
  public byte priority;
  public float paintWidth = -1;
  public float paintHeight = -1;
  public long duration;
  public int index;
  public int visibility;
  public boolean isLive;
  public int userId;
  public Object tag;
  public Object obj;
  public int alpha = AlphaValue.MAX;
  protected DanmakuTimer mTimer;
  protected float x;
  protected float y;

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public DanmakuTimer getTimer() {
    return mTimer;
  }

  public void setTimer(DanmakuTimer timer) {
    mTimer = timer;
  }

  public long getActualTime() {
    return time;
  }

  public boolean isShown() {
    return visibility == VISIBLE;
  }

  public boolean isTimeOut() {
    return mTimer == null || isTimeOut(mTimer.currMillisecond);
  }

  public boolean isTimeOut(long ctime) {
    return ctime - getActualTime() >= duration;
  }

  public boolean isOutside() {
    return mTimer == null || isOutside(mTimer.currMillisecond);
  }

  public boolean isOutside(long ctime) {
    long dtime = ctime - getActualTime();
    return dtime <= 0 || dtime >= duration;
  }

  /** The height of the danmaku's drawing cache. */
  public float cacheHeight() {
    return paintHeight;
  }

  public float getLeft() {
    return x;
  }

  public float getTop() {
    return y;
  }

  public float getRight() {
    return x + paintWidth;
  }

  public float getBottom() {
    return y + paintHeight;
  }

  public abstract int getType();
}
