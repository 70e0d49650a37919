/*
 * Reads the running app's own package info through PackageManager and returns its version code as
 * a long, through PackageInfoCompat, or its version name.
 */
package cn.bd.wap.utils.gson;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * The app's version, as its package info gives it.
 */
public class AppInfo {

    public static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context));
    }

    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for the basic info only, which holds both version fields. A
        // NameNotFoundException goes to the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
