// Stand-in for master.flame.danmaku.danmaku.model.android.Danmakus (DanmakuFlameMaster): danmaku kept in time order.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {
  private final List<BaseDanmaku> items = new ArrayList<>();

  public Danmakus() {}

  public Danmakus(Collection<BaseDanmaku> items) {
    for (BaseDanmaku item : items) addItem(item);
  }

  @Override
  public synchronized boolean addItem(BaseDanmaku item) {
    if (item == null) return false;
    int i = items.size();
    while (i > 0 && items.get(i - 1).getActualTime() > item.getActualTime()) i--;
    items.add(i, item);
    return true;
  }

  @Override
  public synchronized boolean removeItem(BaseDanmaku item) {
    return items.remove(item);
  }

  @Override
  public synchronized int size() {
    return items.size();
  }

  @Override
  public synchronized boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public synchronized void clear() {
    items.clear();
  }

  @Override
  public synchronized BaseDanmaku first() {
    return items.isEmpty() ? null : items.get(0);
  }

  @Override
  public synchronized BaseDanmaku last() {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  /** The danmaku whose time lies in [startTime, endTime). */
  public synchronized IDanmakus subnew(long startTime, long endTime) {
    Danmakus out = new Danmakus();
    for (BaseDanmaku item : items) {
      if (item.getActualTime() >= startTime && item.getActualTime() < endTime) out.items.add(item);
    }
    return out;
  }

  @Override
  public synchronized void forEachSync(Consumer<? super BaseDanmaku, ?> consumer) {
    forEach(consumer);
  }

  /**
   * This also holds the lock, so forEach and forEachSync behave the same, where in the library
   * only forEachSync locks.
   */
  @Override
  public synchronized void forEach(Consumer<? super BaseDanmaku, ?> consumer) {
    consumer.before();
    Iterator<BaseDanmaku> it = items.iterator();
    while (it.hasNext()) {
      int action = consumer.accept(it.next());
      if (action == Consumer.ACTION_REMOVE || action == Consumer.ACTION_REMOVE_AND_BREAK) it.remove();
      if (action == Consumer.ACTION_BREAK || action == Consumer.ACTION_REMOVE_AND_BREAK) break;
    }
    consumer.after();
  }
}
