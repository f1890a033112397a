/*
 * Drives the MainLogin passcode keypad by clicking its digit buttons, which are found by their
 * text. It checks that the default passcode starts MainActivity and finishes the login, and that
 * once a shop passcode is saved a wrong entry only shows a toast while the right one opens the
 * main screen.
 */
package com.teldetro.pos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teldetro.pos.R;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainLoginTest {

    /**
     * One click per character, as a user pressing keypad keys.
     */
    private static void type(View view, String digits) {
        for (char digit : digits.toCharArray()) {
            click(view, String.valueOf(digit));
        }
    }

    /**
     * A depth-first search that clicks the first Button whose text equals the given text and
     * returns true, which stops the search; it returns false when no button matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void defaultPasscodeOpensMainScreen() {
        // setup runs the activity up to resumed, so the keypad is built and live.
        MainLogin login = Robolectric.buildActivity(MainLogin.class).setup().get();
        // With no shop row saved, 12345 is the expected passcode.
        type(login.findViewById(R.id.passcodeview), "12345");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void shopPasscodeIsAskedAndWrongDigitsAreRefused() {
        new SaleDaoAndroid(new AndroidDatabase(RuntimeEnvironment.getApplication()))
                .updateShop("Shop", "", "", "", " 2468 ", "", "", "", "", "", "");
        MainLogin login = Robolectric.buildActivity(MainLogin.class).setup().get();
        View passcode = login.findViewById(R.id.passcodeview);
        // Four wrong digits only show the toast and start nothing.
        type(passcode, "1234");
        assertEquals(login.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        type(passcode, "2468");
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
