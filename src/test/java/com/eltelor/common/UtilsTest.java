package com.eltelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void convertStreamToStringKeepsEveryLineAndUtf8() throws Exception {
        String body = "{\"lives\":[\n{\"text\":\"堵车\"}]}";
        assertEquals(body + "\n", Utils.convertStreamToString(new ByteArrayInputStream(body.getBytes("UTF-8"))));
    }

    @Test
    public void getRandomStringIsAlphanumericOfTheLength() {
        String a = Utils.getRandomString(12);
        assertTrue(a, a.matches("[A-Za-z0-9]{12}"));
        assertNotEquals(a, Utils.getRandomString(12));
    }

    @Test
    public void isCallableOnlyWhenAnActivityResolves() {
        Application app = RuntimeEnvironment.getApplication();
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.setComponent(new ComponentName("com.google.android.voicesearch", "com.google.android.voicesearch.RecognitionActivity"));
        assertFalse(Utils.isCallable(app.getPackageManager(), it));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(it.getComponent());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(it.getComponent(), new IntentFilter(Intent.ACTION_MAIN));
        assertTrue(Utils.isCallable(app.getPackageManager(), it));
    }

    @Test
    public void installAppFromMarketOpensTheMarketPage() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.installAppFromMarket(app, "com.google.android.voicesearch");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.google.android.voicesearch", started.getDataString());
    }

    @Test
    public void oldReleaseIsFoundAndOnlyItIsUninstalled() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(VersionControl.checkPreviousVersion(app));
        VersionControl.removeAllOldPackages(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo old = new PackageInfo();
        old.packageName = "com.eltelor";
        shadowOf(app.getPackageManager()).installPackage(old);
        assertTrue(VersionControl.checkPreviousVersion(app));
        VersionControl.removeAllOldPackages(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.eltelor", started.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
