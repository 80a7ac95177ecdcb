/*
 * Builds MainActivity twice with the sync in between: the first start queues a service intent,
 * which runSync runs. The second activity is awaited until its article list has items and its
 * fragment holds two ad views. The drawer rows and each article row are then printed, and the
 * decor view is drawn into a bitmap, which NATIVE graphics mode renders as real pixels.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed2.FeedAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=Launcher): starts the app as its launcher icon does,
 * with the stand-ins of stubs/ behind the code's fixed hosts, runs the sync that the start asks
 * for, opens the app again (the first start asks for ad consent), prints what the screen shows
 * and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Launcher {

    /**
     * Returns an empty string when the row has no view with that id, so rows missing a field still
     * print.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void launch() throws Exception {
        standIns();
        Robolectric.buildActivity(MainActivity.class).setup(); // as a new user: the default feed opens
        settle(); // consent, billing and ad parameters answer
        // The first build's activity is dropped; only the service intent its start queued is kept
        // and run.
        runSync(shadowOf(app()).getNextStartedService());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); // opened again: consent is given now, so the banners load
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        ArticleListFragment articles = (ArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Both conditions are needed, because rows can appear before the two ad views are added to
        // adViews.
        idleUntil(() -> list.getAdapter().getItemCount() > 0 && articles.adViews.size() == 2);

        System.out.println("== " + a.getTitle());
        ListView drawer = a.findViewById(android.R.id.list);
        System.out.println("-- drawer");
        // The loop starts at 1, so the drawer row at position 0 is not printed.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println(String.format("%-18s %3s  %s", text(row, R.id.feed_name), text(row, R.id.count_unread), text(row, R.id.last_update)));
        }
        System.out.println("-- articles");
        View window = a.getWindow().getDecorView();
        // The exact measure and layout make the RecyclerView bind holders.
        // findViewHolderForAdapterPosition returns null for a position without one, so every item
        // must fit in the window or the loop throws.
        window.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 400, 720);
        laidOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View row = holder.itemView;
            // Rows are told apart by holder type, and any other holder is printed as an ad slot.
            if (holder instanceof FeedAdapter.ArticleHolder) {
                System.out.println(text(row, R.id.feed_item_title) + " | " + text(row, R.id.feed_item_source_name) + " | " + text(row, R.id.feed_item_time));
            } else if (holder instanceof FeedAdapter.FooterHolder) {
                System.out.println("[" + ((TextView) row).getText() + "]");
            } else {
                System.out.println("[ad slot]");
            }
        }

        window.layout(0, 0, 400, 720);
        Bitmap bitmap = Bitmap.createBitmap(400, 720, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist. The
        // quality argument is ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- window written to target/launcher.png");
    }
}
