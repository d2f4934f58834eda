package de.galdalio.documents;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher does (README: mvn -q test -Dtest=Start):
 * prints the URL that the WebView loaded and the start of the page the shell serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Page page = new Page(Robolectric.buildActivity((Class<MainActivity>) type, main).setup());
        String url = org.robolectric.Shadows.shadowOf(page.web).getLastLoadedUrl();
        byte[] served = Page.bytes(page.get("GET", url).getData());
        System.out.println("Started " + launcher.activityInfo.name + "\nWebView loaded " + url + "\n"
                + new String(served, 0, Math.min(served.length, 600), StandardCharsets.UTF_8));
    }
}
