// Stand-in for com.huawei.agconnect.AGConnectInstance (Huawei AppGallery Connect core): the process-wide instance, null until initialized.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
  private static volatile AGConnectInstance instance;

  private final Context context;

  private AGConnectInstance(Context context) {
    this.context = context;
  }

  public static AGConnectInstance getInstance() {
    return instance;
  }

  /**
   * Keeps only the context, whereas the real SDK also reads its agconnect-services.json options
   * when it initializes.
   */
  public static synchronized void initialize(Context context) {
    if (instance == null) {
      Context app = context.getApplicationContext();
      instance = new AGConnectInstance(app != null ? app : context);
    }
  }

  public Context getContext() {
    return context;
  }
}
