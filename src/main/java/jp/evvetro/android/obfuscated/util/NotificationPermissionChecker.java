/*
 * Decides whether the app may post notifications by asking AppOpsManager through reflection,
 * because checkOpNoThrow with an int op and the OP_POST_NOTIFICATION constant are hidden platform
 * members. When the answer cannot be obtained, the method leans toward true.
 */
package jp.evvetro.android.obfuscated.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class NotificationPermissionChecker {

    public static boolean canPostNotifications(Context context) {
        // A null context, or API level 17 and below, counts as allowed without any check.
        if(context == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }

        try {
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;

            Class clazz = Class.forName(AppOpsManager.class.getName());
            Method method = clazz.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);

            // The constant is static, so the object passed to get is ignored.
            Field opPostNotificationValue = clazz.getDeclaredField("OP_POST_NOTIFICATION");
            int value = Integer.class.cast(opPostNotificationValue.get(Integer.class));

            // Returns true only when the op mode is MODE_ALLOWED; modes such as ignored or default
            // give false.
            return ((Integer)method.invoke(appOpsManager, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }

        return true;
    }
}
