/*
 * Collects device, OS and app facts for the rest of the library through static helpers that keep
 * no state: the current UTC offset, the app's icon and package name, a numeric OS version, the
 * advertising id, permission checks, and whether location, Bluetooth and Wi-Fi are on.
 * getServiceStates uses hasPermission to decide which radios it may query and isLocationEnabled to
 * read the location setting. Failures become neutral results such as 0, "" or false rather than
 * exceptions. The advertising-id lookup also hands each failure to ErrorReporter.
 */
package jp.evvetro.android.obfuscated.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.ErrorReporter;

public final class DeviceInfo {

    /**
     * Format for the hour offset, with two decimals, so +5:30 prints as "5.50" and -3 as "-3.00".
     * The field is static and non-final, so changing it affects every later call.
     */
    static String utcOffsetFormat = "%.2f";

    /**
     * Takes the default zone's offset at the current instant, so daylight saving is included, and
     * converts milliseconds to hours: 32400000 / 1000 / 3600 = 9.0, printed as "9.00". Locale.US
     * keeps the decimal point a dot whatever the device language.
     */
    public static String getTimezoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        float gmtOffsetSec = timeZone.getOffset(new Date().getTime()) / 1000.0F;
        float gmtOffsetHours = gmtOffsetSec / 60 / 60;
        return String.format(Locale.US, utcOffsetFormat, gmtOffsetHours, Locale.US);
    }

    /**
     * Looks up this app's own PackageInfo and returns its icon resource id. A null context or any
     * lookup failure leaves the result at 0, which callers must treat as no icon.
     */
    public static int getAppIconResId(Context context) {
        int resId = 0;

        if(context != null) {
            final PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(),0);
                resId = packageInfo.applicationInfo.icon;
            } catch (final PackageManager.NameNotFoundException e) {
                String msg = e.getMessage();
                Logger.d();
            } catch (Exception e) {
                String msg = e.getMessage();
                Logger.d();
            }
        }
        return resId;
    }

    /**
     * Returns the package name with ".sandbox" appended when AppMetaData reports sandbox mode, so
     * "a.b" becomes "a.b.sandbox". A null context gives "".
     */
    public static String getAppPackageName(Context context) {
        String result="";
        if(context != null) {
            result = context.getPackageName();
            if (AppMetaData.isSandbox(context)) {
                result += ".sandbox";
            }
        }
        return result;
    }

    public static final String getOsVersion() { return Build.VERSION.RELEASE; }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns true when getOsVersionCode is at least 443. For example, "4.4.2" gives 442 and
     * fails, "4.4.4" gives 444 and passes, and "5.0" gives 500 and passes. A release string that
     * becomes 0 never passes.
     */
    public static boolean isOsVersionSupported() throws Exception {
        int vCode = getOsVersionCode();
        if(vCode >= 443) {
            return true;
        }
        return false;
    }

    /**
     * Joins the dotted parts of the release string: "4.4.2" gives 442, "5.0" gives 500 and "10"
     * gives 1000. Four parts give 0, and so does any non-numeric part.
     */
    public static int getOsVersionCode() {
        int versionCode = 0;
        String[] digits = Build.VERSION.RELEASE.split("\\.");
        String buff = "0";
        if(digits != null && 0 != digits.length){
            switch(digits.length){
                case 1:
                    buff =digits[0]+"00";
                    break;
                case 2:
                    buff =digits[0]+digits[1]+"0";
                    break;
                case 3:
                    // Parts are joined as text rather than weighted, so a two-digit part lengthens
                    // the number: "4.10.2" gives 4102.
                    buff =digits[0]+digits[1]+digits[2];
                    break;
            }
            try {
                versionCode = Integer.valueOf(buff);
            } catch (final NumberFormatException e) {
                // unparsable version stays 0
            }
        }
        return versionCode;
    }

    /**
     * Loads the Google Play services AdvertisingIdClient by reflection, calls its static
     * getAdvertisingIdInfo with the application context, and then calls getId on the result. A
     * null info object gives "". Any exception, including a missing class when Play services is
     * absent, is wrapped by ExceptionConverter, reported through ErrorReporter, and leaves "".
     * Play services raises IllegalStateException when this runs on the main thread.
     */
    public static String getAdvertisingId(Context context) {
        String result = "";
        try {
            Class<?> clsAdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if(clsAdvertisingIdClient == null) {
                return result;
            }

            Method getAdvertisingIdInfo = clsAdvertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
            Object advInfo = getAdvertisingIdInfo.invoke(null, context.getApplicationContext());

            if(advInfo == null) {
                return result;
            }

            Class<?> clsAdvInfo = advInfo.getClass();
            Method getId = clsAdvInfo.getMethod("getId");

            result = (String) getId.invoke(advInfo);
        }catch(IllegalStateException e){
            String message = "IllegalStateException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(ClassNotFoundException e){
            String message = "ClassNotFoundException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(NoSuchMethodException e){
            String message = "NoSuchMethodException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(IllegalArgumentException e){
            String message = "IllegalArgumentException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(IllegalAccessException e){
            String message = "IllegalAccessException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(InvocationTargetException e){
            String message = "InvocationTargetException:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }catch(Exception e){
            String message = "Exception:"+e.toString();
            Logger.c();
            ErrorReporter.report(context, ExceptionConverter.wrap(e));
        }
        return result;
    }

    /**
     * Asks PackageManager whether permissionID is granted to this app's own package. A null
     * context gives false instead of throwing.
     */
    public static boolean hasPermission(Context context, String permissionID) {
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        if (packageManager.checkPermission(permissionID, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Returns three flags in a fixed order: [0] location, [1] Bluetooth and [2] Wi-Fi. A radio is
     * read only when both of its listed permissions are held; otherwise its flag is false.
     */
    public static boolean[] getServiceStates(Context context) {

        final boolean isLocationEnabled = isLocationEnabled(context);

        //Confirm that BluetoothAdapter is effective
        boolean isBluetoothEnabled = false;
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. The default adapter is null on
        // devices without Bluetooth, and any exception while querying leaves the flag false.
        if (DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH_ADMIN") && DeviceInfo.hasPermission(context, "android.permission.BLUETOOTH")) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    isBluetoothEnabled = bluetoothAdapter.isEnabled();
                }
            } catch (Exception e) {
                // result=False
            }
        }

        //Confirm that WifiManager is effective
        boolean isWifiEnabled = false;
        // Wi-Fi is read only when both ACCESS_WIFI_STATE and CHANGE_WIFI_STATE are granted. A null
        // WifiManager or an exception leaves the flag false.
        if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_WIFI_STATE") && DeviceInfo.hasPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                try {
                    isWifiEnabled = wifiManager.isWifiEnabled();
                } catch (Exception e) {
                    // result=False
                }
            }
        }

        boolean[] states = new boolean[3];
        // From Marshmallow on, fine location must be granted and location switched on before
        // anything is reported. Without both, all three flags stay false even when Bluetooth or
        // Wi-Fi is on. With both, Bluetooth off and Wi-Fi on give {true, false, true}.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permitForLocationService = false;
            try {
                int permitFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                permitForLocationService = (permitFineLocation == PackageManager.PERMISSION_GRANTED)? true : false;
            } catch (Exception e) {
                String msg = e.getLocalizedMessage();
                Logger.c();
            }

            if (permitForLocationService && isLocationEnabled) {
                states = new boolean[]{true, true, true};
                if (!isBluetoothEnabled) {
                    states[1] = false;
                }
                if (!isWifiEnabled) {
                    states[2] = false;
                }
            }
        } else {
            // Before Marshmallow each flag is set independently, so location off, Bluetooth off
            // and Wi-Fi on give {false, false, true}.
            states = new boolean[]{true, true, true};
            if(!isLocationEnabled) {
                states[0] = false;
            }
            if(!isBluetoothEnabled) {
                states[1] = false;
            }
            if(!isWifiEnabled) {
                states[2] = false;
            }
        }

        return states;
    }

    /**
     * Before KitKat the allowed-providers setting lists the enabled providers. Location counts as
     * on when that list names the GPS or network provider, and an empty or missing value means
     * off.
     */
    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            }

            if (locationProviders.contains(LocationManager.GPS_PROVIDER) || locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                return true;
            }
            return false;
        } else {
            // From KitKat on, the LOCATION_MODE setting is read. A missing setting means off, and
            // any of the three non-off modes means on.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }

            switch (locationMode) {
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    return true;
                default:
                    return false;
            }
        }
    }


}
