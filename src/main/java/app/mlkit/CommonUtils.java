package app.mlkit;

import app.license.DeviceCommandHandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class CommonUtils {
    public static final DeviceCommandHandler logger = new DeviceCommandHandler("CommonUtils");

    /**
     * Returns versionCode as text, or an empty string when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            String str = "Exception thrown when trying to get app version " + e.toString();
            DeviceCommandHandler logger = CommonUtils.logger;
            // Level 6 is Log.ERROR. The check uses the tag held in logger.primary, while the
            // message itself goes to the "CommonUtils" tag.
            if (!Log.isLoggable((String) logger.primary, 6)) {
                return "";
            }
            String secondary = (String) logger.secondary;
            if (secondary != null) {
                str = secondary.concat(str);
            }
            
            Log.e("CommonUtils", str);
            return "";
        }
    }
}
