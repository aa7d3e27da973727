package com.dalviria.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.dalviria.apex.apexresult.model.ApexResultBookingModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ApexTrackingApplicationTest {

    @Test
    public void savedLoginIsEncryptedAndRestoredByTheNextStart() throws Exception {
        ApexTrackingApplication.login("alice", "secret1");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Apex", 0);
        assertNotEquals("alice", prefs.getString("user", null));
        assertNotEquals("secret1", prefs.getString("password", null));

        // a new process: the statics start empty and a new application is created
        for (String name : new String[]{"m_user", "m_password"}) {
            Field f = ApexTrackingApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "");
        }
        ApexTrackingApplication restarted = new ApexTrackingApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(restarted, RuntimeEnvironment.getApplication().getBaseContext());
        restarted.onCreate();

        assertEquals("alice", ApexTrackingApplication.get_user());
        assertEquals("secret1", ApexTrackingApplication.get_pass());
    }

    @Test
    public void resultItemJsonFillsSettersAndFields() throws Exception {
        ApexResultBookingModel model = new ApexResultBookingModel();
        model.setValuesForKeysWithJSON(new JSONObject(
                "{\"type\":0,\"title\":\"BK100\",\"port\":\"Harbor A\",\"unknown\":1,"
                        + "\"addition\":[{\"name\":\"Vessel\",\"value\":\"Blue Gull\"}],"
                        + "\"rowActionParameters\":[\"Booking Detail\"]}"));

        assertEquals(0, model.type);
        assertEquals("BK100", model.title);
        assertEquals("Harbor A", model.port);
        assertEquals("Booking Detail", model.rowActionParameters.getString(0));
        assertEquals(1, model.getAddition().size());
        assertEquals("Vessel: ", model.getAddition().get(0).name);
        assertEquals("Blue Gull", model.getAddition().get(0).value);
        assertTrue(model.addition instanceof org.json.JSONArray);
    }
}
