// Stand-in for master.flame.danmaku.danmaku.model.IDanmakus (DanmakuFlameMaster): a collection of danmaku, walked with consumers.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {

  /** Visits danmaku; accept returns what to do next. */
  abstract class Consumer<Progress, Result> {
    public static final int ACTION_CONTINUE = 0;
    public static final int ACTION_BREAK = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_REMOVE_AND_BREAK = 3;

    public abstract int accept(Progress t);

    public void before() {}

    public void after() {}

    public Result result() {
      return null;
    }
  }

  abstract class DefaultConsumer<Progress> extends Consumer<Progress, Void> {}

  boolean addItem(BaseDanmaku item);

  boolean removeItem(BaseDanmaku item);

  int size();

  boolean isEmpty();

  void clear();

  BaseDanmaku first();

  BaseDanmaku last();

  void forEachSync(Consumer<? super BaseDanmaku, ?> consumer);

  void forEach(Consumer<? super BaseDanmaku, ?> consumer);
}
