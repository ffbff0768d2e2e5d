package com.telvono.parkeasy_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app as a user starts it, under Robolectric as its host. It starts the backend
 * replacement, points the app at it, starts LoadingPage as the launcher does, goes through the
 * first start's tutorial to MainActivity, and prints what each screen shows. With native graphics
 * (-Drobolectric.graphicsMode=NATIVE, Linux x86_64 only) it also writes target/screens/*.png.
 * Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws IOException {
        LoadingPage loadingPage = AppHost.launch();
        AppHost.pass(300);
        show("1-splash", loadingPage);

        HTW_Activity tutorial = AppHost.next(loadingPage, HTW_Activity.class);
        show("2-tutorial", tutorial);
        tutorial.findViewById(R.id.start_button).performClick();

        MainActivity main = AppHost.next(tutorial, MainActivity.class);
        AppHost.waitUntil("the landing page lists the zone areas",
                () -> AppHost.visibleTexts(main).size() > 3);
        show("3-landing-page", main);

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppHost.pass(500);
        show("4-drawer", main);
    }

    private static void show(String name, Activity screen) throws IOException {
        System.out.println("== " + name + ": " + screen.getClass().getSimpleName()
                + " \"" + screen.getTitle() + "\"");
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View window : AppHost.windows(screen)) {
                window.draw(canvas);
            }
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (screen written to " + file + ")");
        }
    }
}
