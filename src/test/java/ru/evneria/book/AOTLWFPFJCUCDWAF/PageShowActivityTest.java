/*
 * Robolectric tests that start the reader through RunReader and check what the count produced and
 * how the pages behave. startReader runs the counting service and idles the main looper so the
 * count's broadcasts reach the pager, and turnTo returns the view at a position. Position 0 is the
 * cover and position p shows row p - 1 of pages_table, so the 17 counted rows give 18 positions.
 * The tests read the database and preferences the count wrote, the page views and timers, the
 * centre taps and the interstitial.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.RunReader.startReader;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.RunReader.turnTo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.evneria.book.AOTLWFPFJCUCDWAF.menu.AboutActivity;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.BookDB;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants;

@RunWith(RobolectricTestRunner.class)
public class PageShowActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The \\A delimiter matches only at the start of the input, so next() returns the whole
     * resource as one token.
     */
    private String raw(String name) {
        return new Scanner(app.getResources().openRawResource(app.getResources()
                .getIdentifier(name, "raw", app.getPackageName()))).useDelimiter("\\A").next();
    }

    @Test
    public void firstStartCountsTheBook() {
        startReader(null);
        // Rows: chapter 0 with its ad page, an extra empty page from chapter index 2 on, a second
        // one where the subPart cycle closes (index 5), the image page, and the end row
        List<String> rows = new ArrayList<>();
        // Each row is reduced to its part, whether it has text, its image link and its page type,
        // so the check does not depend on exact text lengths.
        SQLiteDatabase db = new BookDB(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT number_part, len_page > 0, link_img, type_page FROM pages_table ORDER BY _id", null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(0) + (cursor.getInt(1) == 1 ? " text" : " empty") + " "
                    + cursor.getString(2) + " " + cursor.getInt(3));
        }
        cursor.close();
        assertEquals(List.of("0 text null 0", "0 empty null 2",
                "1 text null 0", "1 text null 0", "1 text null 0",
                "2 text null 0", "2 empty picture1 1", "2 text null 0", "2 empty null 0",
                "3 text null 0", "3 empty null 0", "4 text null 0", "4 empty null 0",
                "5 text null 0", "5 empty null 0", "5 empty null 0", "0 empty null 0"), rows);
        List<String> contents = new ArrayList<>();
        cursor = db.rawQuery("SELECT name_chapter, start_page FROM contents_table ORDER BY _id", null);
        while (cursor.moveToNext()) {
            contents.add(cursor.getString(1) + " " + cursor.getString(0));
        }
        cursor.close();
        db.close();
        // start_page is a pager position: 1 is row 0, just after the cover, and 3, 6, 10, 12 and
        // 14 are rows 2, 5, 9, 11 and 13, where parts 1 to 5 begin above.
        assertEquals(List.of("1 1. The Harbour", "3 2. The Lamp", "6 3. The Storm",
                "10 4. The Letter", "12 5. The Boat", "14 6. Morning"), contents);
        // The saved settings and the broadcasts that brought the pages in
        SharedPreferences prefs = prefs();
        assertEquals(1, prefs.getInt(Constants.APP_PREFERENCES_INSTALLED, 0));
        assertEquals(17, prefs.getInt(Constants.APP_PREFERENCES_NUMBERPAGES, 0));
        assertEquals(Constants.screenWidth, prefs.getInt(Constants.APP_PREFERENCES_SIZEX, 0));
        assertEquals(Constants.screenHeight, prefs.getInt(Constants.APP_PREFERENCES_SIZEY, 0));
        assertEquals(3, prefs.getInt(Constants.APP_PREFERENCES_FONTSIZE, 0));
        List<Integer> outs = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            outs.add(intent.getIntExtra(Constants.EXTRA_KEY_OUT, 0));
        }
        assertEquals(List.of(1, 1, 1, 2), outs);
        // The adapter count is 18 because PAGE_COUNT is numPages + 1, which leaves position 0 for
        // the cover.
        assertEquals(18, PageShowActivity.pagerAdapter.getCount());
        assertFalse(Constants.countPages);
        Notification notification = shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.book_count_process),
                shadowOf(notification).getContentText());
    }

    @Test
    public void textPagesShowTheirTextInfoAndTime() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        PageShowActivity activity = startReader(null);
        View page = turnTo(activity, 3);
        // Position 3 is row 2, the first page of part 1.
        assertEquals("3 / 16 | 2. The Lamp", text(page, R.id.TextViewInfo));
        // The count's page fits the view that shows it
        TextView textView = page.findViewById(R.id.TextViewPage);
        // The last laid-out line must end inside the view's height, so lineHeight and maxLineCount
        // kept the count's page within the visible area.
        int last = textView.getLayout().getLineForOffset(textView.getText().length() - 1);
        assertTrue(textView.getLayout().getLineBottom(last) <= textView.getHeight());
        // A chapter's pages join to its text; an image line becomes its own page
        String joined = "";
        // Positions 3 to 5 are part 1's three text rows. Joined with nothing between them, they
        // must equal the file exactly, so no character is lost or repeated at a page break.
        for (int p = 3; p <= 5; p++) {
            joined += text(turnTo(activity, p), R.id.TextViewPage);
        }
        assertEquals(raw("chapter2"), joined);
        joined = "";
        // Positions 6 to 8 are rows 5 to 7: text, the picture1 page and text again. The image page
        // adds no text.
        for (int p = 6; p <= 8; p++) {
            joined += text(turnTo(activity, p), R.id.TextViewPage);
        }
        assertEquals(raw("chapter3").replace("<img> picture1</img>\n", ""), joined);
        // The timer writes the time onto the page shown
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(turnTo(activity, 8), R.id.TextViewTime).matches(" \\d\\d:\\d\\d"));
        // Only the pages kept beside the one shown (7 to 9) still run a timer
        int timers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                // join(100) gives a cancelled timer thread time to end, so a thread only counts if
                // it is still scheduled.
                thread.join(100);
                timers += thread.isAlive() ? 1 : 0;
            }
        }
        assertEquals(3, timers);
    }

    @Test
    public void coverImageAdAndEndPages() throws Exception {
        PageShowActivity activity = startReader(null);
        View cover = turnTo(activity, 0);
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ImageView).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.TextViewPage).getVisibility());

        // A downloaded ad1.png wins over the bundled one, and a tap opens the link
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ad1.png"))) {
            // The width of 3 identifies this file, which lets the width check below tell which
            // image was loaded.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View ad = turnTo(activity, 2);
        // Position 2 is row 1, the type-2 page of chapter 0.
        assertEquals("2 / 16 | 1. The Harbour", text(ad, R.id.TextViewInfo));
        ImageView adImage = ad.findViewById(R.id.ImageView1);
        assertEquals(3, ((BitmapDrawable) adImage.getDrawable()).getBitmap().getWidth());
        adImage.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.publisher.example/", link.getDataString());

        // Position 7 is row 6, the image page with the picture1 link.
        ImageView image = turnTo(activity, 7).findViewById(R.id.ImageView1);
        assertEquals(Color.rgb(40, 140, 70), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

        View end = turnTo(activity, 17);
        assertEquals(View.VISIBLE, end.findViewById(R.id.ImageView1).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.TextViewInfo).getVisibility());
        assertEquals(app.getString(R.string.book_end) + app.getString(R.string.publish),
                text(end, R.id.TextViewPublish));
    }

    @Test
    public void secondStartResumesAndNewScreenRecounts() {
        // Turning to position 5 saves CURRENTPAGE through the pager's listener, and the second
        // start reads it back.
        turnTo(startReader(null), 5);
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        PageShowActivity second = startReader(null);
        // No new broadcasts arrive because INSTALLED is 1 and the saved size matches, so no count
        // is started.
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        assertEquals(5, ((ViewPager) second.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(18, PageShowActivity.pagerAdapter.getCount());

        // The new qualifiers change the display metrics, so the saved size no longer matches and
        // the next start counts again, sending the same four broadcasts as the first count.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp");
        startReader(null);
        assertEquals(broadcasts + 4, shadowOf(app).getBroadcastIntents().size());
        assertEquals(Constants.screenWidth, prefs().getInt(Constants.APP_PREFERENCES_SIZEX, 0));
        assertTrue(PageShowActivity.pagerAdapter.getCount() < 18);
    }

    private static void tap(View page) {
        // A down and an up at one point and time make a single tap at the centre of the text area.
        float x = Constants.screenWidth / 2f, y = Constants.screenHeight / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void centreTaps() throws Exception {
        PageShowActivity activity = startReader(null);
        View page = turnTo(activity, 1);
        // While the book is counted, a tap tells so
        Constants.countPages = true;
        tap(page);
        Constants.countPages = false;
        assertEquals(app.getString(R.string.book_about_info), ShadowToast.getTextOfLatestToast());
        // A double tap opens the menu
        tap(page);
        tap(page);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A slow second tap shows the hint every other time
        tap(page);
        // The counter is read after the first tap. Each later tap comes 600 ms after the one
        // before, too late to pair, and exactly one of the two must show the hint.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(600);
            tap(page);
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.book_menu), ShadowToast.getTextOfLatestToast());
        // A swipe that the pager takes over is no tap, then or with the next press from outside
        float x = Constants.screenWidth / 2f, y = Constants.screenHeight / 2f;
        // The CANCEL stands in the place of the pager taking the gesture. The next press goes down
        // at (0, 0), and only its UP lands in the centre.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void interstitialFromTheFourthPart() {
        PageShowActivity activity = startReader(null);
        InterstitialAd first = Constants.mInterstitialAd;
        // Positions 8 and 10 are rows 7 and 9, in parts 2 and 3; part 3 is the fourth when
        // counting from 0.
        turnTo(activity, 8);
        assertSame(first, Constants.mInterstitialAd);
        assertTrue(first.isLoaded());
        turnTo(activity, 10);
        // Reaching part 3 shows the ad, which leaves it not loaded, and a new one is created and
        // loaded in Constants.
        assertFalse(first.isLoaded());
        assertNotSame(first, Constants.mInterstitialAd);
        assertTrue(Constants.mInterstitialAd.isLoaded());
    }
}
