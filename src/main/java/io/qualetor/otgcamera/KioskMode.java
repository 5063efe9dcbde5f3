/*
 * Applies kiosk restrictions through DevicePolicyManager, which works only when the app is device
 * owner with AdminReceiver as its admin component. Levels are ordered: taskLock permits lock task
 * and disables the keyguard, and autostart also makes MainActivity the persistent home activity.
 * The current level is cached in a static field shared by all instances. It is set lazily from
 * device-owner status and persisted as an ordinal through GlobalSettings. Activities call
 * setActivityLock to start or stop lock task so that it matches the level.
 */
package io.qualetor.otgcamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

public class KioskMode {
    /**
     * Ordinals are saved in preferences and compared with >=, so reordering or inserting constants
     * changes the meaning of stored values and comparisons.
     */
    public enum KioskLevel {
        none,
        deviceAdmin,
        taskLock,
        autostart,
    }

    /**
     * Null until the first getKioskLevel call, then shared by every instance.
     */
    private static KioskLevel mCurrentLevel;

    public static boolean mIsChoiceUnlocked;

    private Context mContext;
    private DevicePolicyManager mDpm;
    private ComponentName mDeviceAdminCompoment;

    public KioskMode(Context context) {
        mContext = context;
        mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminCompoment = new ComponentName(mContext.getApplicationContext(), AdminReceiver.class);
    }

    public boolean isDeviceOwner() {
        return mDpm.isDeviceOwnerApp(mContext.getPackageName());
    }

    private boolean setTaskLock(boolean enabled) {
        try {
            // Listing this package lets it enter lock task without user confirmation. An empty
            // array withdraws that permission.
            mDpm.setLockTaskPackages(mDeviceAdminCompoment, enabled ? new String[]{mContext.getPackageName()} : new String[]{});
            // Re-enables all keyguard features on both paths.
            mDpm.setKeyguardDisabledFeatures(mDeviceAdminCompoment, DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These calls run only on API 23 and above. Older devices get only the lock task
                // list change.
                mDpm.setKeyguardDisabled(mDeviceAdminCompoment, enabled);
                mDpm.setMaximumTimeToLock(mDeviceAdminCompoment, Long.MAX_VALUE); // Keep screen on as much as possible
                // When enabled, the OR of the AC, USB and wireless flags keeps the screen on with
                // any charger. A value of 0 turns this off.
                mDpm.setGlobalSetting(mDeviceAdminCompoment, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                        Integer.toString(enabled ? BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS : 0));
            }

            return true;
        } catch (SecurityException securityException) {
            return false;
        }
    }

    private boolean setAutoStart(boolean enabled) {
        try {
            // Removes this app's own home override first, so that disabling autostart undoes it.
            mDpm.clearPackagePersistentPreferredActivities(mDeviceAdminCompoment, mContext.getPackageName());

            /* Find the current preferred home activity. */
            ArrayList<ComponentName> kACNList = new ArrayList<ComponentName>();
            ArrayList<IntentFilter> kAFList = new ArrayList<IntentFilter>();
            PackageManager kPM = mContext.getPackageManager();
            // With a null package, both lists are filled in parallel, so index i of the filters
            // matches index i of the components.
            kPM.getPreferredActivities(kAFList, kACNList, null);
            ComponentName kHomeACN = null;
            // Stops at the first filter with MAIN, HOME and DEFAULT.
            for (int i = 0; i < kAFList.size() && kHomeACN == null; i++) {
                IntentFilter filter = kAFList.get(i);
                if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_HOME)
                        && filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                    kHomeACN = kACNList.get(i);
                }
            }
            if (kHomeACN != null)
                mDpm.clearPackagePersistentPreferredActivities(mDeviceAdminCompoment, kHomeACN.getPackageName());

            /* Set the HOME filter so this application starts whenever HOME is pressed. */
            IntentFilter kHomeFilter = new IntentFilter(Intent.ACTION_MAIN);
            kHomeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            kHomeFilter.addCategory(Intent.CATEGORY_HOME);
            if (enabled) {
                mDpm.addPersistentPreferredActivity(mDeviceAdminCompoment, kHomeFilter, new ComponentName(mContext.getPackageName(), MainActivity.class.getName()));
            } else {
                // When disabling, the home app found earlier becomes the persistent home again. If
                // none was found, no override is set.
                if (kHomeACN != null)
                    mDpm.addPersistentPreferredActivity(mDeviceAdminCompoment, kHomeFilter, kHomeACN);
            }
            return true;
        } catch (SecurityException securityException) {
            return false;
        }
    }

    public KioskLevel getKioskLevel() {
        synchronized (KioskMode.class) {
            if( mCurrentLevel == null ) {
                // The first call decides the value: device owner gives deviceAdmin, otherwise
                // none. Later calls return the cached value even if owner status changes.
                mCurrentLevel = isDeviceOwner() ? KioskLevel.deviceAdmin : KioskLevel.none;
            }

            return mCurrentLevel;
        }
    }

    /**
     * Returns true only if the level was applied. From cached none, only a request for none
     * succeeds, and it changes nothing. From deviceAdmin, a request for autostart runs
     * setTaskLock(true) and setAutoStart(true), then caches autostart. A request for none is
     * refused, so the level never drops below deviceAdmin. If setAutoStart fails, the task lock
     * changes remain but the cache keeps the old level.
     */
    public boolean setKioskLevel(KioskLevel level) {
        synchronized (KioskLevel.class) {
            if (getKioskLevel() == KioskLevel.none) {
                return level == KioskLevel.none;
            }

            if (level == KioskLevel.none) {
                return false;
            }

            if (!setTaskLock(level.ordinal() >= KioskLevel.taskLock.ordinal())) {
                return false;
            }

            boolean doAutoStart = (level.ordinal() >= KioskLevel.autostart.ordinal());
            if (!setAutoStart(doAutoStart)) {
                return false;
            }

            mCurrentLevel = level;
            return true;
        }
    }

    public KioskLevel readKioskLevelFromPreferences() {
        // A missing key, 0 (none) or any value above 3 all map to deviceAdmin, so this never
        // yields none.
        int levelNum = GlobalSettings.getInt(mContext, GlobalSettings.Name.KioskLevel,
                KioskLevel.deviceAdmin.ordinal());
        if( levelNum < KioskLevel.deviceAdmin.ordinal() ||
                levelNum > KioskLevel.autostart.ordinal() ) {
            levelNum = KioskLevel.deviceAdmin.ordinal();
        }

        return KioskLevel.values()[levelNum];
    }

    public void saveKioskLevelToPreferences() {
        // Saves the cached level, so call it after setKioskLevel succeeds.
        GlobalSettings.putInt(mContext, GlobalSettings.Name.KioskLevel, getKioskLevel().ordinal());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isScreenPinned() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // On API 23 and above, any lock task state, including user screen pinning, counts. Older
        // releases fall back to isInLockTaskMode, and a missing method is treated as not pinned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else {
            try {
                return activityManager.isInLockTaskMode();
            } catch( java.lang.NoSuchMethodError ex ) {
                return false;
            }
        }
    }

    public void setActivityLock(Activity activity) {
        synchronized (KioskLevel.class) {
            // True for taskLock and autostart.
            boolean wantLock = (getKioskLevel().ordinal() >= KioskLevel.taskLock.ordinal());
            boolean isLock = isScreenPinned();
            // Acts only on a mismatch. Exceptions are swallowed, so the lock can remain out of
            // step without notice.
            if (wantLock != isLock) {
                try {
                    if (wantLock) {
                        activity.startLockTask();
                    } else {
                        activity.stopLockTask();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void initializeDeviceOwner(Activity activity, int requestCode) {
        // The outcome returns to the activity's onActivityResult with the given requestCode.
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, mDeviceAdminCompoment);
        activity.startActivityForResult(intent, requestCode);
    }


}
