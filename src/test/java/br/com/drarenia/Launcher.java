/*
 * Runs MainActivity once, outside any assertion, with the stub database serving the address from
 * the "url" system property. It prints the URL the WebView was asked to load and saves a PNG of
 * the window, drawn with Robolectric's native graphics.
 */
package br.com.drarenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android's launcher does, Robolectric being the host; surefire's default
 * includes skip it. Run: mvn test -Dtest=Launcher -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Sends Log output, the app's and the stubs' "Ads" lines alike, to the console.
        ShadowLog.stream = System.out;
        // The database console's part.
        FirebaseDatabase.getInstance().getReference().child("url").setValue(System.getProperty("url", "https://example.com/"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets the database delivery and the page load run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Loaded: " + shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webviewPrincipal)).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // The decor view has its size from the layout pass that setup() runs; ARGB_8888 keeps full
        // colour and alpha.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // FileOutputStream does not create folders, so the target directory must already exist, as
        // it does in a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value is ignored.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
