// Stand-in for androidx.media3.datasource.BaseDataSource (Media3 datasource): keeps the transfer listeners and tells them of each transfer.
package androidx.media3.datasource;

import java.util.ArrayList;

public abstract class BaseDataSource implements DataSource {

  private final boolean isNetwork;
  private final ArrayList<TransferListener> listeners = new ArrayList<>(1);
  private DataSpec dataSpec;

  protected BaseDataSource(boolean isNetwork) {
    this.isNetwork = isNetwork;
  }

  @Override
  public final void addTransferListener(TransferListener transferListener) {
    if (transferListener == null) throw new NullPointerException();
    if (!listeners.contains(transferListener)) listeners.add(transferListener);
  }

  /** Called before the source starts opening a transfer. */
  protected final void transferInitializing(DataSpec dataSpec) {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onTransferInitializing(this, dataSpec, isNetwork);
    }
  }

  /** Called when a transfer starts. */
  protected final void transferStarted(DataSpec dataSpec) {
    this.dataSpec = dataSpec;
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onTransferStart(this, dataSpec, isNetwork);
    }
  }

  /** Called when bytes have been transferred. */
  protected final void bytesTransferred(int bytesTransferred) {
    DataSpec spec = dataSpec;
    if (spec == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onBytesTransferred(this, spec, isNetwork, bytesTransferred);
    }
  }

  /** Called when a transfer ends. */
  protected final void transferEnded() {
    DataSpec spec = dataSpec;
    if (spec == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onTransferEnd(this, spec, isNetwork);
    }
    dataSpec = null;
  }
}
