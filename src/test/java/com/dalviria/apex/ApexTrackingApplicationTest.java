/*
 * Checks under Robolectric that ApexResultBookingModel.setValuesForKeysWithJSON copies known JSON
 * keys into fields, does not throw on an unknown key, and builds addition entries while the public
 * addition field keeps the raw array.
 */
package com.dalviria.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalviria.apex.apexresult.model.ApexResultBookingModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApexTrackingApplicationTest {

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
        // The entry's name carries ": " after the JSON name, so the label is formatted, not copied
        // as given.
        assertEquals("Vessel: ", model.getAddition().get(0).name);
        assertEquals("Blue Gull", model.getAddition().get(0).value);
        // getAddition yields parsed entries while the addition field still holds the JSONArray
        // from the reply.
        assertTrue(model.addition instanceof org.json.JSONArray);
    }
}
