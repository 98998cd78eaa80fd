/*
 * Drives the home page in MainActivity and checks five things. The WebView loads the bundled page
 * and exposes the activity to its script. The bridge answers language strings and the
 * privacy-consent state. Each tile callback starts its own activity. Refusing the policy exits the
 * process with status 0 and finishes the activity.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brilatec.brilatec.activity.AboutActivity;
import com.brilatec.brilatec.activity.MainActivity;
import com.brilatec.brilatec.activity.ParamActivity;
import com.brilatec.brilatec.activity.SettingActivity;
import com.brilatec.brilatec.activity.TransmissionActivity;
import com.brilatec.brilatec.activity.UpdateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void homePageLoadsWithBridgeLabelsConsentAndTiles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // The script sees the activity itself under the name $android, so each on… method called
        // below is what the page calls.
        assertSame(activity, web.getJavascriptInterface("$android"));

        JSONObject lang = new JSONObject(activity.onGetLang());
        assertEquals(activity.getString(R.string.app_name), lang.getString("app_name"));
        assertEquals("Accept", lang.getString("accept"));

        // Consent goes to the page as the strings "false" and "true". A freshly set-up activity
        // starts with the policy not yet accepted.
        assertEquals("false", activity.onCheckPrivacyPolicy());
        activity.onAcceptPrivacyPolicy();
        assertEquals("true", activity.onCheckPrivacyPolicy());

        activity.onClickSetting();
        // nextStarted takes one started intent per call, so each tile is matched against the one
        // activity it started, in click order.
        MirrorHost.nextStarted(activity, SettingActivity.class);
        activity.onClickParam();
        MirrorHost.nextStarted(activity, ParamActivity.class);
        activity.onClickUpdate();
        MirrorHost.nextStarted(activity, UpdateActivity.class);
        activity.onClickAbout();
        MirrorHost.nextStarted(activity, AboutActivity.class);
        activity.onClickTransmission();
        MirrorHost.nextStarted(activity, TransmissionActivity.class);
    }

    @Test
    public void refusingThePolicyExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MirrorHost.ExitTrap trap = new MirrorHost.ExitTrap();
        // The trap is installed only around this call and turns System.exit into a
        // SecurityException that records the status. The finally block removes it so later tests
        // can run normally.
        System.setSecurityManager(trap);
        try {
            activity.onRefusePrivacyPolicy();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(activity.isFinishing());
    }
}
