/*
 * Asks the package manager for every MAIN/LAUNCHER activity, starts each under Robolectric behind
 * a local proxy that serves the podcast feed, and prints its title and rows. It then lays out and
 * draws the window into a PNG and tears the screen down before the next one starts.
 */
package com.garbevik.thecranberries;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each screen the manifest lists under MAIN/LAUNCHER, as a launcher would, prints its
 * title and the rows it lists, and writes a picture of it to {buildDir}/screens/NAME.png.
 * A screen whose class is not in the build yet is skipped by name. Run it with:
 * mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreens {
    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void start() throws Exception {
        // The buildDir system property picks the output root; without it the pictures go to
        // target/screens relative to the working directory.
        File folder = new File(System.getProperty("buildDir", "target"), "screens");
        folder.mkdirs();
        // Plain-http requests (the podcast feed on example.com) stay on this machine.
        try (LocalHttpServer web = new LocalHttpServer().asProxy()) {
            // The feed stays served for the whole loop, since the server closes only after the
            // last screen.
            web.serve("/podcast/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"));
            for (ResolveInfo launcher : host.app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                String name = launcher.activityInfo.name;
                Class<? extends Activity> screenClass;
                try {
                    // A class that loads but is not an Activity throws ClassCastException here,
                    // which is not caught and fails the test.
                    screenClass = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    System.out.println(name + ": not in the build yet, skipped");
                    continue;
                }
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
                AppCompatActivity screen = (AppCompatActivity) controller.get();
                host.deliver();

                System.out.println(name + ": " + screen.getSupportActionBar().getTitle());
                RecyclerView list = screen.findViewById(R.id.recycler);
                PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
                // A screen without an adapter prints no rows, because the null check runs before
                // each getItemCount call; numbering starts at 1, so index 0 prints as "1.".
                for (int i = 0; (rows != null) && (i < rows.getItemCount()); i++) {
                    System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title);
                }

                View window = screen.getWindow().getDecorView();
                DisplayMetrics size = screen.getResources().getDisplayMetrics();
                // With the w360dp-h640dp-xhdpi qualifiers the density is 2, so the window is
                // measured exactly at 720 by 1280 pixels.
                window.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
                window.layout(0, 0, size.widthPixels, size.heightPixels);
                // At four bytes per pixel this bitmap holds 720 × 1280 × 4 = 3,686,400 bytes.
                Bitmap picture = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(picture));
                File png = new File(folder, screenClass.getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  picture: " + png);
                // Ending the lifecycle here lets each screen release what it started before the
                // next one is set up.
                controller.pause().stop().destroy();
            }
        }
    }
}
