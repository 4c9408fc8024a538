// Stand-in for master.flame.danmaku.danmaku.model.android.DanmakuContext (DanmakuFlameMaster): the danmaku settings and factory of a view.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters here only store the value and return this, where the library's setters also pass values
 * on to its displayer or factory and notify its configuration listeners.
 */
public class DanmakuContext {

  /** Keeps a view redrawing when it would otherwise skip a static frame. */
  public interface StaticFrameVeto {
    boolean vetoStaticFrame();
  }

  public final DanmakuFactory mDanmakuFactory = DanmakuFactory.create();
  public float scrollSpeedFactor = 1.0f;
  public float scaleTextSize = 1.0f;
  public float transparency = 1.0f;
  public int margin;
  public boolean duplicateMergingEnabled;
  public int danmakuStyle;
  public float[] danmakuStyleValues = new float[0];
  public int maximumVisibleSizeInScreen = -1;
  public final Map<Integer, Integer> maximumLines = new HashMap<>();
  public final Map<Integer, Boolean> overlappingEnabled = new HashMap<>();
  private StaticFrameVeto staticFrameVeto;

  public static DanmakuContext create() {
    return new DanmakuContext();
  }

  public DanmakuContext setDanmakuStyle(int style, float... values) {
    danmakuStyle = style;
    danmakuStyleValues = values.clone();
    return this;
  }

  public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
    duplicateMergingEnabled = enabled;
    return this;
  }

  public DanmakuContext setScrollSpeedFactor(float factor) {
    scrollSpeedFactor = factor;
    return this;
  }

  public DanmakuContext setScaleTextSize(float size) {
    scaleTextSize = size;
    return this;
  }

  public DanmakuContext setDanmakuTransparency(float p) {
    transparency = p;
    return this;
  }

  public DanmakuContext setDanmakuMargin(int m) {
    margin = m;
    return this;
  }

  public DanmakuContext setMaximumVisibleSizeInScreen(int maxSize) {
    maximumVisibleSizeInScreen = maxSize;
    return this;
  }

  public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
    maximumLines.clear();
    if (pairs != null) maximumLines.putAll(pairs);
    return this;
  }

  public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
    overlappingEnabled.clear();
    if (pairs != null) overlappingEnabled.putAll(pairs);
    return this;
  }

  public DanmakuContext setStaticFrameVeto(StaticFrameVeto veto) {
    staticFrameVeto = veto;
    return this;
  }

  public StaticFrameVeto getStaticFrameVeto() {
    return staticFrameVeto;
  }
}
