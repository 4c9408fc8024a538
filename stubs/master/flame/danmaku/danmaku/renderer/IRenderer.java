// Stand-in for master.flame.danmaku.danmaku.renderer.IRenderer (DanmakuFlameMaster): what a rendered frame drew.
package master.flame.danmaku.danmaku.renderer;

import java.util.ArrayList;
import java.util.List;
import master.flame.danmaku.danmaku.model.BaseDanmaku;

public interface IRenderer {

  class RenderingState {
    public final List<BaseDanmaku> drawnItems = new ArrayList<>();
    public long timestamp;
    public boolean nothingRendered;
    public int totalDanmakuCount;
  }
}
