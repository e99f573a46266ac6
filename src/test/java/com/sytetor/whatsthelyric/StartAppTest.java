/*
 * Starts the app from its manifest launcher intent, drives the launcher activity through its full
 * lifecycle, and walks the visible view tree into a text listing. The listing is printed, and then
 * each expected button entry name is looked up in it, so the printout and the checks always
 * describe the same state.
 */
package com.sytetor.whatsthelyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the manifest declares it and prints what the title screen shows; the README's
 * start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherOpensTitleScreenWithItsButtons() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof WhatsTheLyricApplication);
        // A SIM country, so the consent manager needs no country lookup over the network.
        shadowOf(application.getSystemService(TelephonyManager.class)).setSimCountryIso("us");

        // The activity class is read from the package manager's launch intent rather than named
        // directly, so the check below fails if the manifest's launcher entry points anywhere
        // else.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(TitleActivity.class, launcher);

        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated and visibility is settled before describe reads it.
        Activity title = Robolectric.buildActivity(launcher, launch).setup().get();
        StringBuilder shown = new StringBuilder("Title screen of " + application.getString(R.string.app_name) + ":\n");
        describe(title.getWindow().getDecorView(), shown);
        System.out.print(shown);

        for (String button : new String[] {"btn_play", "btn_purchase", "btn_signin", "btn_toolbar",
                "btn_mute", "btn_help", "btn_about", "btn_setting"}) {
            // The trailing space is part of the match, so an entry such as "btn_play" is not
            // satisfied by a longer id that only starts with it.
            assertTrue(button, shown.indexOf("button " + button + " ") >= 0);
        }
    }

    /**
     * Pre-order, depth-first walk: a view that is invisible or gone drops its whole subtree, and
     * TextViews with empty text add nothing. Every visible ImageButton needs a resource id,
     * because getResourceEntryName throws for an id it cannot resolve.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            out.append("  button ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getContentDescription()).append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
