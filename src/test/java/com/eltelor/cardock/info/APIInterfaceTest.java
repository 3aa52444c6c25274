/*
 * Tests CarHomeApplication's live-message store and APIInterface's parsers under Robolectric. JSON
 * arrays are fed to the store and the order, trimming and refusal of userless entries are checked.
 * Server track-parameter answers are parsed, and their effect is read back from the preferences
 * file named after SettingBase's class. The version URL's token and the track-upload answer are
 * also checked. Each assertion in trackParamsBranches builds on the preference writes of the steps
 * before it, so those steps must keep their order.
 */
package com.eltelor.cardock.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.settingbase.SettingBase;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class APIInterfaceTest {

    /**
     * Builds one live-message object with the given mid. The user text is spliced in raw as a JSON
     * value, and only when it is non-null, so live("5", null) has no user key at all and live("5",
     * "{}") ends with ,"user":{}}.
     */
    private static String live(String mid, String user) {
        return "{\"mid\":\"" + mid + "\",\"mtype\":\"0\",\"text\":\"jam " + mid + "\",\"created_at\":"
                + "\"Sun Dec  13 00:44:01 0800 2026\"" + (user == null ? "" : ",\"user\":" + user) + "}";
    }

    @Test
    public void liveMessagesKeptNewestFirstTrimmedAndUserlessRefused() throws Exception {
        CarHomeApplication app = (CarHomeApplication) RuntimeEnvironment.getApplication();
        // a message without its user is refused, the rest of the answer kept
        app.addLiveMessages(new JSONArray("[" + live("1", null) + "," + live("2", "{\"name\":\"Al\"}") + "]"));
        // Only mid 2 survives: the entry without a user is dropped while its neighbour in the same
        // array is still stored.
        assertEquals("[2]", app.getLiveMessages().keySet().toString());
        // Emptied here so that the size counts below start from zero.
        app.getLiveMessages().clear();

        StringBuilder nine = new StringBuilder("[");
        // Appends mids 100 to 108, a comma going before every element but the first, giving nine
        // objects.
        for (int i = 100; i < 109; i++) nine.append(i > 100 ? "," : "").append(live("" + i, "{}"));
        app.addLiveMessages(new JSONArray(nine + "]"));
        // The highest id comes first. Every id in this test has three digits, so the string order
        // of the keys agrees with their numeric order.
        assertEquals("108", app.getLiveMessages().firstKey());
        // nine or fewer held: nothing is trimmed
        app.addLiveMessages(new JSONArray("[" + live("109", "{}") + "," + live("110", "{}") + "," + live("111", "{}") + "]"));
        // 9 + 3 = 12: this add is not trimmed because the store held only nine before it.
        assertEquals(12, app.getLiveMessages().size());
        // more than nine held: the lowest ids go first, down to nine with the new one
        app.addLiveMessages(new JSONArray("[" + live("112", "{}") + "]"));
        assertEquals("112", app.getLiveMessages().firstKey());
        assertEquals("104", app.getLiveMessages().lastKey());
        // Worked case: twelve are held, so this add trims. Dropping 100 to 103 leaves 104 to 111,
        // which is eight, and adding 112 makes nine, with 112 first and 104 last.
        assertEquals(9, app.getLiveMessages().size());
    }

    @Test
    public void trackParamsBranches() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The assertions read this preferences file, named after SettingBase's class, to see what
        // each parse wrote.
        SharedPreferences p = ctx.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
        // A null constructor argument is enough for the parse methods exercised in these tests.
        APIInterface api = new APIInterface(null);
        // A response-3 template whose placeholders are, in order, record, ast (the server time)
        // and force. The upload value is fixed at "3".
        String ordered = "{\"trackParams\":{\"response\":\"3\",\"params\":{\"record\":\"%s\",\"upload\":\"3\","
                + "\"ab\":\"1\",\"abg\":\"0\",\"ast\":\"%s\",\"force\":\"%s\"}}}";

        // not accepting server control: answered, nothing changes
        assertTrue(api.parseTrackParamsRet(ctx, String.format(ordered, "1", "500", "0")));
        // With the accept-server flag unset, the answer still counts as handled (true), yet no
        // recording setting is written.
        assertFalse(p.contains("settings.recordinglocation"));

        // Turning the flag on makes the following answers take effect.
        p.edit().putBoolean("settings.recordingacceptserver", true).commit();
        assertTrue(api.parseTrackParamsRet(ctx, String.format(ordered, "1", "500", "0")));
        assertTrue(p.getBoolean("settings.recordinglocation", false));
        assertEquals("3", p.getString("settings.bs.upload", null));
        assertTrue(p.getBoolean("settings.autoboot", false));
        assertEquals(500, p.getLong("settings.recordingservertime", 0));
        assertEquals("Track settings updated by the server", ShadowToast.getTextOfLatestToast());

        // recording off turns upload off; an older server time is kept only when forced
        assertTrue(api.parseTrackParamsRet(ctx, String.format(ordered, "0", "100", "0")));
        assertEquals("1", p.getString("settings.bs.upload", null));
        assertEquals(500, p.getLong("settings.recordingservertime", 0));
        // The same answer with force "1" lets the older 100 replace 500.
        assertTrue(api.parseTrackParamsRet(ctx, String.format(ordered, "0", "100", "1")));
        assertEquals(100, p.getLong("settings.recordingservertime", 0));

        // response 2 only hands the server time on
        assertTrue(api.parseTrackParamsRet(ctx, "{\"trackParams\":{\"response\":\"2\",\"params\":{\"ast\":\"900\"}}}"));
        assertEquals(900, p.getLong("settings.recordingservertime", 0));

        // Response "0", a missing trackParams object and an empty string all return false instead
        // of throwing.
        assertFalse(api.parseTrackParamsRet(ctx, "{\"trackParams\":{\"response\":\"0\"}}"));
        assertFalse(api.parseTrackParamsRet(ctx, "{\"lives\":[]}"));
        assertFalse(api.parseTrackParamsRet(ctx, ""));
    }

    @Test
    public void tokenReachesTheServerWhole() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        // The token contains +, & and =, which would change a query string if inserted unencoded.
        // Uri.getQueryParameter returning it intact shows the URL encodes them.
        a.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE).edit()
                .putString(SettingBase.KEY_EltelorServerToken, "a+b&c=d").commit();
        // makeVersionURL is reached through reflection, with the activity as its Context.
        String url = ReflectionHelpers.callInstanceMethod(new APIInterface(null), "makeVersionURL",
                ClassParameter.from(Context.class, a));
        assertEquals("a+b&c=d", Uri.parse(url).getQueryParameter("token"));
    }

    @Test
    public void trackUploadAnswer() {
        APIInterface api = new APIInterface(null);
        // Only the value "suc" counts as success; another value, a missing key and a null answer
        // all give false.
        assertTrue(api.parseTrackUploadRet("{\"trackupload\":\"suc\"}"));
        assertFalse(api.parseTrackUploadRet("{\"trackupload\":\"fail\"}"));
        assertFalse(api.parseTrackUploadRet("{\"lives\":[]}"));
        assertFalse(api.parseTrackUploadRet(null));
    }
}
