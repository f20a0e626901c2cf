package com.prilato.anss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServers();
        AppStart.setAndroidId("a1b2c3d4e5f60789");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsTheScreenWithTodaysDateAndTheAdSlot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy").format(new Date()),
                activity.getSupportActionBar().getSubtitle().toString());
        RelativeLayout adSlot = (RelativeLayout) activity.findViewById(R.id.adViewContainer);
        assertTrue(adSlot.getChildAt(0) instanceof com.facebook.ads.f);
    }
}
