/*
 * Starts the system package installer for an existing APK file through a VIEW intent carrying a
 * FileProvider content URI.
 */
package com.yy.myuko.business.hotplug.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

final class AndroidBaseApkInstaller implements BaseApkInstaller {
    public static final AndroidBaseApkInstaller INSTANCE = new AndroidBaseApkInstaller();

    private AndroidBaseApkInstaller() {
    }

    public Object install(Context context, String apkPath, Continuation<? super Unit> continuation) throws FileNotFoundException {
        File file = new File(apkPath);
        if (!file.exists()) {
            throw new FileNotFoundException("APK 文件不存在：" + apkPath);
        } else {
            // The authority is the package name plus .hotplug.fileprovider, and getUriForFile
            // fails unless such a provider covers the file.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".hotplug.fileprovider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Flag 1 grants read access to the URI, and 268435456 is FLAG_ACTIVITY_NEW_TASK, which
            // lets a non-activity context start the intent.
            intent.addFlags(1).addFlags(268435456);
            context.startActivity(intent);
            return Unit.INSTANCE;
        }
    }
}
