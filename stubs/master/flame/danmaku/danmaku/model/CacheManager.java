// Stand-in for master.flame.danmaku.danmaku.model's drawing-cache manager (DanmakuFlameMaster): the stand-in draws nothing and caches nothing.
package master.flame.danmaku.danmaku.model;

public interface CacheManager {}
