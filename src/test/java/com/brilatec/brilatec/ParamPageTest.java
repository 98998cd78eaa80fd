/*
 * Checks that the parameters page reports the phone's real display size and refresh rate in the
 * phone object of its data.
 */
package com.brilatec.brilatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.brilatec.brilatec.activity.ParamActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ParamPageTest {

    @Test
    public void reportsRealScreenSizeAndRefreshRate() throws Exception {
        ParamActivity activity = Robolectric.buildActivity(ParamActivity.class).setup().get();
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // The size is set after setup, so onGetData must read the display when it is called. The
        // rate is compared as the string "60" because the page reports it as text.
        display.setRealWidth(1080);
        display.setRealHeight(2400);

        JSONObject phone = new JSONObject(activity.onGetData()).getJSONObject("phone");
        assertEquals(1080, phone.getInt("width"));
        assertEquals(2400, phone.getInt("height"));
        assertEquals("60", phone.getString("rate"));
    }
}
