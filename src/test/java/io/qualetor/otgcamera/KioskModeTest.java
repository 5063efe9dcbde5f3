/*
 * Drives kiosk levels through MainActivity's chooser with Robolectric's shadow
 * DevicePolicyManager. It checks the lock-task packages, the activity's lock-task state, the
 * persistent home activity and the level saved in preferences. becomeDeviceOwner has to run before
 * choosing any level above none, otherwise MainActivity starts provisioning instead.
 * forgetCachedLevel resets the process-wide level before each test and again partway through one.
 * The admin-enabled test looks up its receiver in the manifest instead of naming the class.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {
    private static final String PACKAGE = "io.qualetor.otgcamera";
    /**
     * The admin component the shadow makes device owner; the provisioning intent must name it too.
     */
    private static final ComponentName ADMIN = new ComponentName(PACKAGE, AdminReceiver.class.getName());
    /**
     * A home activity from another package, used to see that leaving autostart restores it.
     */
    private static final ComponentName OLD_HOME = new ComponentName("com.example.launcher", "com.example.launcher.Home");

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager mDpm = mContext.getSystemService(DevicePolicyManager.class);

    @Before
    public void forgetCachedLevel() throws Exception {
        // The level is cached for the process, and all tests share one process
        java.lang.reflect.Field level = KioskMode.class.getDeclaredField("mCurrentLevel");
        level.setAccessible(true);
        // The field is static, so the target object is null.
        level.set(null, null);
    }

    private void becomeDeviceOwner() {
        shadowOf(mDpm).setDeviceOwner(ADMIN);
    }

    /** Opens MainActivity, taps "Kiosk mode" and chooses the level. */
    private static MainActivity choose(MainActivity activity, KioskMode.KioskLevel level) {
        activity.findViewById(R.id.kiosk_mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Four rows, one per KioskLevel; the click below picks a row by the level's ordinal.
        assertEquals(4, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(level.ordinal());
        // Runs anything the choice posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ComponentName persistentHome() {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> components = new ArrayList<>();
        // Filters and components come back as parallel lists, so the same index pairs them.
        shadowOf(mContext.getPackageManager()).getPersistentPreferredActivities(filters, components, null);
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                return components.get(i);
            }
        }
        return null;
    }

    @Test
    public void choosingTaskLockAsOwnerLocksTaskAndSavesLevel() {
        becomeDeviceOwner();
        MainActivity activity = choose(MainActivityTest.launch().get(), KioskMode.KioskLevel.taskLock);

        // taskLock allows only this package in lock-task mode and locks the activity's task.
        assertArrayEquals(new String[]{PACKAGE}, mDpm.getLockTaskPackages(ADMIN));
        assertTrue(shadowOf(activity).isLockTask());
        assertEquals(KioskMode.KioskLevel.taskLock, new KioskMode(mContext).readKioskLevelFromPreferences());

        choose(activity, KioskMode.KioskLevel.deviceAdmin);
        // Dropping to deviceAdmin empties the lock-task list and saves the new level.
        assertArrayEquals(new String[]{}, mDpm.getLockTaskPackages(ADMIN));
        assertEquals(KioskMode.KioskLevel.deviceAdmin, new KioskMode(mContext).readKioskLevelFromPreferences());
    }

    @Test
    public void autostartMakesMainActivityHomeAndDeviceAdminRestoresEarlierHome() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Another launcher is registered as the preferred home before autostart, so the test can
        // watch it come back.
        mContext.getPackageManager().addPreferredActivity(homeFilter, 0, null, OLD_HOME);
        becomeDeviceOwner();
        MainActivity activity = choose(MainActivityTest.launch().get(), KioskMode.KioskLevel.autostart);

        // autostart makes MainActivity the persistent home.
        assertEquals(new ComponentName(PACKAGE, MainActivity.class.getName()), persistentHome());
        assertEquals(KioskMode.KioskLevel.autostart, new KioskMode(mContext).readKioskLevelFromPreferences());

        choose(activity, KioskMode.KioskLevel.deviceAdmin);
        // Going to deviceAdmin restores the home that was preferred before autostart.
        assertEquals(OLD_HOME, persistentHome());
    }

    @Test
    public void adminEnabledReappliesSavedLevel() throws Exception {
        becomeDeviceOwner();
        // The level is saved by its ordinal, the form that the receiver's reapply reads back.
        GlobalSettings.putInt(mContext, GlobalSettings.Name.KioskLevel, KioskMode.KioskLevel.taskLock.ordinal());

        // As the system does: the receiver the manifest declares for the action gets it
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(ADMIN);
        // The first receiver the manifest registers for this action and component.
        String receiver = mContext.getPackageManager().queryBroadcastReceivers(enabled, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(mContext, enabled);
        shadowOf(Looper.getMainLooper()).idle();

        // Both the level and the lock-task packages are checked, to show that the saved level was
        // applied and not just read.
        assertEquals(KioskMode.KioskLevel.taskLock, new KioskMode(mContext).getKioskLevel());
        assertArrayEquals(new String[]{PACKAGE}, mDpm.getLockTaskPackages(ADMIN));
    }

    @Test
    public void refusalsWarnOrStartProvisioning() throws Exception {
        // Not device owner yet, so choosing taskLock starts provisioning instead of locking.
        MainActivity activity = choose(MainActivityTest.launch().get(), KioskMode.KioskLevel.taskLock);
        ShadowActivity.IntentForResult provisioning = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, provisioning.intent.getAction());
        assertEquals(ADMIN, provisioning.intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        // Matches MainActivity's REQUEST_DEVICE_OWNER.
        assertEquals(1, provisioning.requestCode);
        assertFalse(shadowOf(activity).isLockTask());

        // Clears the level cached when the chooser read it for the first choice.
        forgetCachedLevel();
        becomeDeviceOwner();
        // As owner, none goes to setKioskLevel, which refuses it here, so the warning banner
        // shows.
        choose(activity, KioskMode.KioskLevel.none);
        TextView banner = MainActivityTest.banner(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(activity.getString(R.string.kiosk_level_refused), banner.getText().toString());
    }
}
