/*
 * Tests the menu together with the reader. openMenu starts the reader first, so the book is
 * counted and the contents table is filled, and then opens the menu. After a choice, backToReader
 * checks that the menu asked for the reader and finished itself, then starts the reader with that
 * same intent, as the system would.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.RunReader.startReader;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.RunReader.turnTo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.evneria.book.AOTLWFPFJCUCDWAF.PageShowActivity;
import ru.evneria.book.AOTLWFPFJCUCDWAF.R;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Starts the reader with the intent that the menu sent back to it, as the host would. */
    private static PageShowActivity backToReader(AboutActivity menu) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(PageShowActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(menu.isFinishing());
        // startReader also runs a count if this start finds INSTALLED cleared, as it is after a
        // font change.
        return startReader(intent);
    }

    private static AboutActivity openMenu() {
        startReader(null);
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @Test
    public void chosenChapterOpensTheReaderAtItsStart() {
        ListView contents = openMenu().findViewById(R.id.ListContents);
        assertEquals(6, contents.getAdapter().getCount());
        assertEquals("4. The Letter", contents.getAdapter().getItem(3));
        // The listener reads only the position, so the view can be null.
        contents.performItemClick(null, 3, 3);
        AboutActivity menu = (AboutActivity) contents.getContext();
        PageShowActivity reader = backToReader(menu);
        assertEquals(10, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void largerFontRecountsIntoMorePages() {
        AboutActivity menu = openMenu();
        // This is the page count at font index 3, before the change.
        int pages = Constants.numPages;
        menu.findViewById(R.id.ButtonFontLarger).performClick();
        PageShowActivity reader = backToReader(menu);
        assertEquals(4, Constants.indexSizeFont);
        assertTrue(Constants.numPages > pages);
        assertEquals(Constants.numPages + 1,
                ((ViewPager) reader.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void nightTurnsThePagesAndHoldsAfterARestart() {
        AboutActivity menu = openMenu();
        menu.findViewById(R.id.CheckBoxNight).performClick();
        backToReader(menu);
        // Resetting the static value before the next start makes the colours come from the saved
        // preference rather than from what the menu left in memory.
        Constants.switchDayNight = 0;
        View page = turnTo(startReader(null), 1);
        // The night colours on a text page are a dark grey background with light grey text.
        assertEquals(Color.argb(255, 70, 70, 70),
                ((ColorDrawable) page.findViewById(R.id.LayoutPage).getBackground()).getColor());
        assertEquals(Color.argb(255, 200, 200, 200),
                ((TextView) page.findViewById(R.id.TextViewPage)).getCurrentTextColor());
    }

    @Test
    public void screenLockKeepsTheScreenOn() {
        AboutActivity menu = openMenu();
        // performClick toggles the box first, so the menu saves the lock as 1, and the reader's
        // onCreate adds FLAG_KEEP_SCREEN_ON.
        menu.findViewById(R.id.CheckBoxScreenLock).performClick();
        PageShowActivity reader = backToReader(menu);
        assertTrue((reader.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
