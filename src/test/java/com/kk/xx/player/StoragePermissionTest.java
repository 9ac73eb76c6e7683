/*
 * Denies the app all-files access and checks the main screen's prompt to grant it. refuse
 * long-presses that prompt, follows the permission request activity it starts and answers it with
 * a refusal, settling the looper between steps. The Open settings dialog is looked for after the
 * second and third refusals.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: without storage access the main screen says so, and a long press asks for it. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private void refuse(Activity main) throws Exception {
        Launcher.find(main, "Press and hold here to allow access to storage").performLongClick();
        Launcher.settle();
        Activity request = Launcher.follow(main);
        Launcher.settle();
        Launcher.answerPermissions(request, false);
        Launcher.settle();
    }

    @Test
    public void aLongPressAsksAndTheThirdRefusalOffersTheSettings() throws Exception {
        Launcher.copyVideos(temp.newFolder("Clips"), "Clips");
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // Setting MODE_ERRORED for the app's manage-external-storage op denies it all-files access
        // before main starts.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity main = Launcher.launch();

        refuse(main);
        refuse(main);
        // Two refusals bring no Open settings offer; the third does.
        assertFalse(Launcher.dialogTexts().contains("Open settings"));
        refuse(main);
        assertTrue(Launcher.dialogTexts().contains("Open settings"));
    }
}
