package de.galdalio.documents;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as the launcher does (README: mvn -q test -Dtest=Start):
 * prints the URL that the WebView loaded and the start of the page the shell serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Page page = Page.launch();
        String url = org.robolectric.Shadows.shadowOf(page.web).getLastLoadedUrl();
        byte[] served = Page.bytes(page.get("GET", url).getData());
        System.out.println("Started " + page.activity.getClass().getName() + "\nWebView loaded " + url + "\n"
                + new String(served, 0, Math.min(served.length, 600), StandardCharsets.UTF_8));
    }
}
