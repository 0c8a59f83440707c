package com.alvetix.dukiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14 and 15: About and the toolbar's other actions. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private HomeActivity home;

    @Before
    public void launch() {
        new SearchBarTest().reset();
        TestHost.grantStorage();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Lets the drawer's slide run its frames, as the screen would draw them. */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void aboutOpensFromTheToolbar() {
        shadowOf(home).clickMenuItem(R.id.about);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertTrue(SearchBarTest.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.about_text)));
    }

    @Test
    public void toolbarTogglesDrawerSharesRatesAndExitsOnYes() {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout_local);
        shadowOf(home).clickMenuItem(R.id.action_category);
        frames();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        shadowOf(home).clickMenuItem(R.id.action_category);
        frames();
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        shadowOf(home).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.alvetix.dukiplayer"));

        shadowOf(home).clickMenuItem(R.id.rate_us);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.alvetix.dukiplayer", rate.getDataString());

        shadowOf(home).clickMenuItem(R.id.exit);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_message_exit_confirm),
                ((TextView) ask.findViewById(R.id.txt_dia)).getText().toString());
        assertFalse(home.isFinishing());
        ask.findViewById(R.id.btn_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
