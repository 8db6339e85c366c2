/*
 * An empty url property means the launcher intent. Otherwise the address is sent as a VIEW intent
 * through Browser.start. The run then prints each tab, marking the selected one with a star,
 * followed by the URL field's text and the web view pane's children. The decor view is then drawn
 * into a bitmap. Native graphics mode is used so that the drawing produces real pixels.
 */
package org.fenmedex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BrowserTab;

/**
 * The browser's start on the Robolectric host: opens BrowserActivity with the launcher intent, or
 * with VIEW of the address in -Durl, prints what it shows and writes target/browser.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        // The property defaults to an empty string, so isEmpty alone tells whether an address was
        // given.
        Intent intent = url.isEmpty() ? Browser.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity activity = Browser.start(intent).get();

        for (BrowserTab tab : BrowserActivity.tabs) {
            System.out.println((tab.selected ? "* tab: " : "  tab: ") + tab.url + " | " + tab.title);
        }
        System.out.println("URL field: " + BrowserActivity.urlField.getText());
        StringBuilder shown = new StringBuilder("shown:");
        for (int i = 0; i < BrowserActivity.webViewPane.getChildCount(); i++) {
            View child = BrowserActivity.webViewPane.getChildAt(i);
            // Children without an id have no resource entry name, so their class's simple name is
            // printed instead.
            shown.append(' ').append(child.getId() == View.NO_ID ? child.getClass().getSimpleName()
                    : activity.getResources().getResourceEntryName(child.getId()));
        }
        System.out.println(shown);

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and ARGB_8888 keeps full color and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the directory does not exist, the
        // stream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/browser.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/browser.png");
    }
}
