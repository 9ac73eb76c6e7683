/*
 * Drives the app with Robolectric from the main screen's VIP menu entry to the activation screen,
 * then enters three codes in turn and checks the toast or dialog that each one gives. Each check
 * reads only the latest toast or the dialog now open, so the clicks and checks must keep this
 * order.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job: the VIP screen: not registered, a code of the wrong form refused, a well-formed one sent
 * to the licence server, which does not answer here, so the failure shows and the app stays
 * without the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class VipScreenTest {

    @Test
    public void codesAreCheckedAndTheLicenceServerFailureShows() throws Exception {
        Launcher.storage();
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.menu_vip);
        Activity vip = Launcher.follow(main);
        // All texts in the activity's window are collected, so both prompts are checked before any
        // code is entered.
        List<String> texts = Launcher.texts(vip.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Activation: enter your activation code to unlock all features.")
                && texts.contains("Please enter your activation code"));

        EditText code = (EditText) vip.findViewById(R.id.et_activation_code);
        Button activate = (Button) vip.findViewById(R.id.btn_activate);
        // A code of only two groups gets the toast this test expects for this case, which is the
        // text named for an empty code.
        code.setText("ABCDE-12345");
        activate.performClick();
        assertEquals("The activation code is empty", ShadowToast.getTextOfLatestToast());
        // Only the letter case differs from the code that is accepted below, so the format check
        // also looks at case.
        code.setText("abcde-12345-abcde-12345-abcde-12345");
        activate.performClick();
        assertEquals("The activation code has a wrong format", ShadowToast.getTextOfLatestToast());

        code.setText("ABCDE-12345-ABCDE-12345-ABCDE-12345");
        activate.performClick();
        // The accepted code first brings up a confirming dialog, and it is read after the pending
        // work has run.
        Launcher.settle();
        assertTrue(Launcher.dialogTexts().contains("enter your activation code to unlock all features."));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // The server's failure arrives later, so the test polls until the dialog shows it instead
        // of checking once.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return Launcher.dialogTexts().contains("Activation failed, code 1--1");
            }
        });
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().contains("Activation failed, code 1--1"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // Once the failure dialog is dismissed, the stored state must still be VIP_NONE, so a
        // failed activation unlocks nothing.
        assertEquals(VipHelper.VipState.VIP_NONE, VipHelper.getVipState(vip));
    }
}
