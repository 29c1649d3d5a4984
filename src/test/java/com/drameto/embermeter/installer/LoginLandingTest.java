/*
 * Robolectric tests of the login, landing, maintenance and exit screens, read back as text through
 * TestSupport.screen. They check installer ID validation and that the accepted ID is stored in
 * upper case in preferences. They also check that back, which MainActivity only broadcasts, is
 * handled by the fragment on screen.
 */
package com.drameto.embermeter.installer;

import static com.drameto.embermeter.installer.TestSupport.click;
import static com.drameto.embermeter.installer.TestSupport.login;
import static com.drameto.embermeter.installer.TestSupport.screen;
import static com.drameto.embermeter.installer.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.drameto.embermeter.installer.activities.MainActivity;
import com.drameto.embermeter.installer.util.PrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginLandingTest {
    /**
     * Landing screen text as screen returns it, one line per visible text.
     */
    static final String LANDING = "Configure New\nTest Existing\nMaintenance\nExit\n";

    @After
    public void tearDown() {
        TestSupport.stop();
    }

    @Test
    public void opensOnTheLoginScreen() {
        start();
        assertEquals("Installer ID\nLogin\n", screen());
    }

    @Test
    public void listedInstallerIdTypedInLowerCaseOpensTheLandingScreen() {
        MainActivity activity = start();
        login("qnm7wx");
        // Typed in lower case, stored in upper case.
        assertEquals("QNM7WX", PrefUtil.getInstallationID(activity));
        assertEquals(LANDING, screen());
    }

    @Test
    public void wrongOrEmptyInstallerIdFailsValidation() {
        MainActivity activity = start();
        login("AAAAAA");
        assertEquals("Validation Failed\nPlease Enter valid Installer ID to Access Config.\nOK\n", screen());
        click(R.id.okBtn);
        login("");
        assertTrue(screen().startsWith("Validation Failed\n"));
        // A failed login leaves the stored ID empty.
        assertEquals("", PrefUtil.getInstallationID(activity));
        click(R.id.okBtn);
        assertEquals("Installer ID\nLogin\n", screen());
    }

    @Test
    public void maintenanceShowsTheVersionWithItsButtonsDisabledAndHomeGoesBack() {
        start();
        login("QNM7WX");
        click(R.id.installer_landing_maintenance);
        assertEquals("Version : 1.0.2(3)", TestSupport.text(R.id.maintenance_app_version));
        for (int id : new int[]{R.id.maintenance_update_firmware, R.id.maintenance_user_manual,
                R.id.maintenance_installation_manual, R.id.maintenance_config_sheet}) {
            assertFalse(TestSupport.find(id).isEnabled());
        }
        assertTrue(screen().startsWith("Home\nVersion"));
        TestSupport.tap(((ViewGroup) TestSupport.find(R.id.maintenance_home).getParent()).getChildAt(1));
        assertEquals(LANDING, screen());
    }

    @Test
    public void exitAsksToConfirmAndCancelStays() {
        start();
        login("QNM7WX");
        click(R.id.installer_landing_exit);
        assertEquals("Exit\nAre you Sure? you will Exit the Program.\nCancel\nOK\n", screen());
        click(R.id.cancelBtn);
        assertEquals(LANDING, screen());
    }

    @Test
    public void backGoesHomeFromMaintenanceAndAsksToExitFromTheLandingScreen() {
        MainActivity activity = start();
        login("QNM7WX");
        click(R.id.installer_landing_maintenance);
        // onBackPressed only sends a broadcast, so the looper must idle before the fragment
        // reacts.
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(LANDING, screen());
        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(screen().startsWith("Exit\nAre you Sure? you will Exit the Program.\n"));
    }
}
