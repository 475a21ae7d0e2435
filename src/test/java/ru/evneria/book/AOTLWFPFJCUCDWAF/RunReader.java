package ru.evneria.book.AOTLWFPFJCUCDWAF;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evneria.book.AOTLWFPFJCUCDWAF.service.CountIntentService;

/**
 * The app's start here, with Robolectric as its host (README): launches the reader, runs the
 * counting service that it started and delivers its broadcasts, then turns every page, printing
 * each one, and saves one page as target/page.png. Plain `mvn test` does not run it; the tests
 * start the reader through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class RunReader {

    /** Launches the reader, with the given intent or none, and runs the count that it started. */
    public static PageShowActivity startReader(Intent intent) {
        PageShowActivity activity = Robolectric.buildActivity(PageShowActivity.class, intent).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            Robolectric.buildIntentService(CountIntentService.class, service).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Turns the reader to a page, as a swipe would, and returns that page's view. */
    public static View turnTo(PageShowActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void start() throws Exception {
        PageShowActivity activity = startReader(null);
        for (int i = 0; i < PageShowActivity.PAGE_COUNT; i++) {
            View page = turnTo(activity, i);
            System.out.println("---- page " + i + ": " + shown(page, R.id.TextViewInfo)
                    + shown(page, R.id.TextViewPublish) + shown(page, R.id.TextViewTime));
            System.out.println(shown(page, R.id.TextViewPage));
            if (page.findViewById(R.id.ImageView).getVisibility() == View.VISIBLE
                    || page.findViewById(R.id.ImageView1).getVisibility() == View.VISIBLE) {
                System.out.println("[picture]");
            }
            if (i == 3) {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/page.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }

    private static String shown(View page, int id) {
        TextView view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText() + " " : "";
    }
}
