// Stand-in for com.tencent.tinker.lib.service.AbstractResultService (Tinker hot-patch host): the service told of each synthesis result.
package com.tencent.tinker.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbstractResultService extends Service {
  public abstract void onPatchResult(PatchResult result);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
