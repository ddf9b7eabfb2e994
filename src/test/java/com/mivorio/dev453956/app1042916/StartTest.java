/*
 * Resolves the app's launcher activity the way a launcher would and checks that the home list
 * shows the six module screens in order. It then opens the last one and checks that Up goes back
 * to home.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Starts the app as the launcher does: the activity the manifest names MAIN/LAUNCHER. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out of the count.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one match is required; a second launcher entry in the manifest fails every
        // caller.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setClassName gives the intent an explicit component, as a launcher's would. setup brings
        // the activity up to resumed.
        return Robolectric.buildActivity(launcher, main.setClassName(RuntimeEnvironment.getApplication(),
                found.get(0).activityInfo.name)).setup();
    }

    @Test
    public void homeListsTheScreensOpensThePickedOneAndUpReturnsHome() throws Exception {
        Activity home = launch().get();
        ListView list = home.findViewById(R.id.list);
        assertEquals(6, list.getCount());
        assertEquals("Podcast 39117", list.getItemAtPosition(0));
        assertEquals("Podcast 39118", list.getItemAtPosition(1));
        assertEquals("Podcast 39119", list.getItemAtPosition(2));
        assertEquals("Podcast 39418", list.getItemAtPosition(3));
        assertEquals("Website 785803", list.getItemAtPosition(4));
        assertEquals("Website 785805", list.getItemAtPosition(5));

        // Position 5 is the sixth row, "Website 785805", so the intent started must open
        // Website785805.
        shadowOf(list).performItemClick(5);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity website = Robolectric.buildActivity(Website785805.class, opened).setup().get();
        assertEquals("Website 785805", website.getTitle().toString());

        // android.R.id.home is the toolbar's Up button.
        shadowOf(website).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(website).getNextStartedActivity();
        assertEquals(home.getClass().getName(), up.getComponent().getClassName());
        // With CLEAR_TOP, the home screen already on the stack is returned to instead of a second
        // one being stacked, and the website screen finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(website.isFinishing());
    }
}
