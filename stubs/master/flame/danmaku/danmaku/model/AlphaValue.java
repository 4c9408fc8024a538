// Stand-in for master.flame.danmaku.danmaku.model.AlphaValue (DanmakuFlameMaster): danmaku alpha bounds.
package master.flame.danmaku.danmaku.model;

public class AlphaValue {
  public static final int MAX = 255;
  public static final int TRANSPARENT = 0;
}
