package com.yy.myuko.app

import com.tencent.tinker.loader.app.TinkerApplication
import com.tencent.tinker.loader.shareutil.ShareConstants

/** The manifest's Application: Tinker creates [com.yy.myuko.app.tinker.AppLike] and hands it the lifecycle. */
class MyukoApplication : TinkerApplication(ShareConstants.TINKER_ENABLE_ALL, "com.yy.myuko.app.tinker.AppLike")
