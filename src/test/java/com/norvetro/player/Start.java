package com.norvetro.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.norvetro.player.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on the Robolectric host: the stand-in sites with their sample data, App from
 * the manifest, MainActivity from its launcher intent (the user allows storage), the main looper
 * run until the first screen has its rows; then it prints what the screen shows and saves a PNG
 * of the window to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start extends Device {

    @Test
    public void start() throws Exception {
        MainActivity activity = Device.startMain().get();
        View screen = activity.findViewById(R.id.fragment_container);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        Device.idle(() -> !Device.rows(screen).isEmpty() && drawer.getMenu().findItem(-1) != null, 30000);

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer:");
        print(drawer.getMenu(), "  ");
        System.out.println("Rows:");
        for (String row : Device.rows(screen)) System.out.println("  " + row);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    private static void print(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            System.out.println(indent + item.getTitle());
            if (item.hasSubMenu()) print(item.getSubMenu(), indent + "  ");
        }
    }
}
