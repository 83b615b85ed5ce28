/*
 * Runs the app under Robolectric as a single JUnit method: it boots the host, launches the main
 * activity, follows it to the folder screen, prints that screen's text and writes a picture of its
 * window. The describe helper turns the folder screen into text and is reused by StartupTest to
 * check the first screen.
 */
package com.zenrotia.my_memo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test that surefire picks up by itself: Robolectric is the host.
 * It launches the app, prints its first screen and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.boot();
        MainActivity main = AppHost.launch().get();
        DirActivity screen = AppHost.<DirActivity>follow(main).get();
        System.out.println(describe(screen));

        View root = screen.getWindow().getDecorView();
        // The decor view may have no laid-out size, so each side is held to at least 1 pixel,
        // because Bitmap.createBitmap rejects a width or height of 0.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what lets this draw put real pixels into the bitmap.
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream does not create
        // folders, so a target folder must already exist there.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /** The screen's title, subtitle and list rows, as a user reads them. */
    static String describe(DirActivity screen) {
        ActionBar bar = screen.getSupportActionBar();
        StringBuilder text = new StringBuilder();
        text.append("title: ").append(bar.getTitle()).append('\n');
        text.append("subtitle: ").append(bar.getSubtitle()).append('\n');
        ListView list = screen.findViewById(R.id.id_FileListView);
        // Rows are built straight from the adapter with getView(i, null, list), so every row is
        // read even when the ListView has not laid it out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.id_nome_elemento);
            TextView size = row.findViewById(R.id.id_byte_elemento);
            TextView count = row.findViewById(R.id.id_numero_elementi);
            text.append("  ").append(name.getText());
            // Size and count are added only when visible and non-empty, so the text holds only
            // what the row shows; a row with both hidden prints two spaces and the name alone.
            if (size.getVisibility() == View.VISIBLE && size.getText().length() > 0) {
                text.append("  ").append(size.getText());
            }
            if (count.getVisibility() == View.VISIBLE && count.getText().length() > 0) {
                text.append("  ").append(count.getText());
            }
            text.append('\n');
        }
        return text.toString();
    }
}
