/*
 * Shows one book page inside PageShowActivity's paged view: index 0 is the cover, index PAGE_COUNT
 * - 1 is the closing page, and each page in between is built from the pages_table row whose _id
 * equals its index. Text pages cut a span out of a whole chapter text loaded from a raw resource
 * and cached in static fields of PageShowActivity, so the chapter is reread only when the part
 * number changes. Image pages load a drawable by reflected field name or a file from app storage.
 * A Timer refreshes a clock label every second while the view exists, and a touch listener on the
 * screen's center cell shows hints or opens AboutActivity. Colors, text size, line spacing, screen
 * size and ad state all come from static Constants fields.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ru.evneria.book.AOTLWFPFJCUCDWAF.menu.AboutActivity;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.BookDB;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants;

public class PageFragment extends Fragment {

    /**
     * Index of this page among all pages, restored from the fragment arguments in onCreate.
     */
    int pageNumber;
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Set to 1 only by a press that starts in the center cell and cleared on release or cancel, so
     * a tap counts only when both the press and the release land there.
     */
    int touchState = 0;
    /**
     * Static and shared by every page: each onCreateView assigns a freshly opened readable
     * database here and closes it before returning.
     */
    static SQLiteDatabase db;
    Cursor mCursor = null;
    BookDB bookDB;
    /**
     * These tap fields are static, so tap timing and the hint toggle carry over from one page
     * fragment to the next; menuClick holds the time the about-info toast was last shown.
     */
    private static boolean showMenuHint = false;
    private static long startTime = 0, menuClick = 0;
    private static int clickCount = 0;
    /**
     * Longest gap in milliseconds between two center taps that still counts as a double tap.
     */
    private static final int MAX_DURATION = 500;
    private TextView TextViewTime, TextViewInfo, TextViewPage;
    private Timer mTimer;
    /**
     * Runs on the Timer's own thread and stores the time in Constants.formattedDate, so pages
     * built later can show it at once. The label itself is changed on the UI thread, and only
     * while the fragment is visible.
     */
    TimerTask mMyTimerTask = new TimerTask() {
        @Override
        public void run() {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            Constants.formattedDate = df.format(c.getTime());
            if(isVisible()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextViewTime.setText(" " + Constants.formattedDate);
                    }
                });
            }
        }
    };

    /**
     * Keeps the page index in the arguments Bundle, which Android restores when it recreates the
     * fragment.
     */
    static PageFragment newInstance(int page) {
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, null);
        LinearLayout LayoutPage = view.findViewById(R.id.LayoutPage);
        TextViewTime = view.findViewById(R.id.TextViewTime);
        // Цвет фона и текста
        if (Constants.switchDayNight == 0) {
            // A switchDayNight value of 0 gives a light, translucent background with dark text;
            // any other value gives a dark background with light text.
            LayoutPage.setBackgroundColor(Color.argb(155, 250, 240, 230));
            TextViewTime.setTextColor(Color.argb(255, 20, 20, 20));
        } else {
            LayoutPage.setBackgroundColor(Color.argb(255, 70, 70, 70));
            TextViewTime.setTextColor(Color.argb(255, 200, 200, 200));
        }
        // Таймер
        mTimer = new Timer();
        // The first run comes after 1 ms, then one run every 1000 ms, until the view is destroyed.
        mTimer.scheduleAtFixedRate(mMyTimerTask, 1, 1000);
        // Нажатия в центре страницы: подсказка или меню
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX(), y = event.getY();
                // Splits the screen into a 3×3 grid; only the open middle cell counts. Example:
                // screenWidth 1080 gives thirdWidth 360, so x must lie strictly between 360 and
                // 720.
                int thirdWidth = Constants.screenWidth / 3, thirdHeight = Constants.screenHeight / 3;
                switch (event.getAction()) {
                    // нажатие
                    case MotionEvent.ACTION_DOWN:
                        if (x > thirdWidth && x < (thirdWidth * 2) &&
                                y > thirdHeight && y < (thirdHeight * 2)) {
                            touchState = 1;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    // The pager took the gesture over: no tap
                    case MotionEvent.ACTION_CANCEL:
                        touchState = 0;
                        break;
                    // отпускание
                    case MotionEvent.ACTION_UP:
                        if (x > thirdWidth && x < (thirdWidth * 2) && y > thirdHeight &&
                                y < (thirdHeight * 2)) {
                            if (touchState == 1) {
                                touchState = 0;
                                if (Constants.countPages) {
                                    // When countPages is set, the about-info toast is shown at
                                    // most once every 2200 ms, however often the center is tapped.
                                    if (menuClick + 2200 <= System.currentTimeMillis()) {
                                        Toast toast = Toast.makeText(getActivity(), getResources().
                                                getString(R.string.book_about_info), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        menuClick = System.currentTimeMillis();
                                    }
                                } else {
                                    // First tap starts the timing window. A second tap within
                                    // MAX_DURATION opens AboutActivity and resets the count. A
                                    // slower second tap opens a new window and flips showMenuHint,
                                    // so the menu hint appears on every other slow tap. Example:
                                    // taps at 1000 and 1400 ms (gap 400) open About; taps at 1000
                                    // and 1700 ms (gap 700) restart the window at 1700.
                                    if (clickCount == 0) {
                                        startTime = System.currentTimeMillis();
                                        clickCount++;
                                    } else if (clickCount == 1) {
                                        if (System.currentTimeMillis() - startTime <= MAX_DURATION) {
                                            clickCount = 0;
                                            Intent about_intent = new Intent(getActivity(), AboutActivity.class);
                                            startActivity(about_intent);
                                        } else {
                                            clickCount = 1;
                                            startTime = System.currentTimeMillis();
                                            showMenuHint = !showMenuHint;
                                            if (showMenuHint) {
                                                Toast toast = Toast.makeText(getActivity(), getResources().
                                                        getString(R.string.book_menu), Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                // Consuming every event keeps the later MOVE, UP and CANCEL events coming to this
                // listener.
                return true;
            }
        });
        // The page count is numPages plus one and is set again each time a view is built, after
        // which the adapter is notified. Example: numPages 100 gives PAGE_COUNT 101, indices 0 to
        // 100, and content pages 1 to 99.
        PageShowActivity.PAGE_COUNT = Constants.numPages;
        PageShowActivity.PAGE_COUNT++;
        PageShowActivity.pagerAdapter.notifyDataSetChanged();
        ImageView coverImage = view.findViewById(R.id.ImageView);
        ImageView pageImage = view.findViewById(R.id.ImageView1);
        TextViewPage = view.findViewById(R.id.TextViewPage);
        TextViewInfo = view.findViewById(R.id.TextViewInfo);
        // Цвет текста
        if (Constants.switchDayNight == 0) {
            TextViewPage.setTextColor(Color.argb(255, 20, 20, 20));
            TextViewInfo.setTextColor(Color.argb(255, 20, 20, 20));
        } else {
            TextViewPage.setTextColor(Color.argb(255, 200, 200, 200));
            TextViewInfo.setTextColor(Color.argb(255, 200, 200, 200));
        }
        TextView TextViewPublish = view.findViewById(R.id.TextViewPublish);
        // Лимит размеров
        TextViewPage.setMaxHeight(Constants.screenHeight);
        TextViewPage.setMaxWidth(Constants.screenWidth);
        // Установка шрифта
        TextViewPage.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Constants.fontSize[Constants.indexSizeFont]);
        // Установка межстрочного интервала
        TextViewPage.setLineSpacing(Constants.lineInterval[Constants.indexSpaceExtra], 1.0f);
        // отрисовываем страницу
        bookDB = new BookDB(getActivity());
        // Stays open through every query below and is closed just before the view is returned.
        db = bookDB.getReadableDatabase();

        // Cover page: only the cover image is shown, with no text, info or clock.
        if (pageNumber == 0) {
            TextViewPage.setVisibility(View.GONE);
            TextViewInfo.setVisibility(View.GONE);
            TextViewTime.setVisibility(View.GONE);
            pageImage.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);

        } else if (pageNumber == PageShowActivity.PAGE_COUNT - 1) {
            TextViewPage.setVisibility(View.GONE);
            TextViewInfo.setVisibility(View.GONE);
            TextViewTime.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            pageImage.setVisibility(View.VISIBLE);
            pageImage.setImageResource(R.drawable.cover);
            TextViewPublish.setVisibility(View.VISIBLE);
            String strPublish = getString(R.string.book_end) + getString(R.string.publish);
            TextViewPublish.setText(strPublish);
        } else {
            pageImage.setVisibility(View.GONE);
            TextViewPage.setVisibility(View.VISIBLE);
            TextViewInfo.setVisibility(View.VISIBLE);
            TextViewTime.setVisibility(View.VISIBLE);
            TextViewPublish.setVisibility(View.GONE);
            // Shown total leaves out the cover and the closing page: PAGE_COUNT 101 gives "/ 99".
            int numPage = PageShowActivity.PAGE_COUNT - 2;
            coverImage.setVisibility(View.GONE);
            // Получаем данные с таблицы
            if (pageNumber != PageShowActivity.PAGE_COUNT - 1) {
                // The row key is the page index itself, so pages_table _id values have to match
                // the indices 1 to PAGE_COUNT - 2.
                String pageSelection = "_id=" + pageNumber;
                mCursor = db.query(true, "pages_table", new String[]{
                                "_id", "number_part", "filename_part", "first_char_page",
                                "link_img", "len_page", "type_page"},
                        pageSelection, null, null, null, null, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                }
                // Получаем данные о странице
                String filename = mCursor.getString(mCursor.getColumnIndex("filename_part"));
                String FirstCharPage = mCursor.getString(mCursor.getColumnIndex("first_char_page"));
                String LenPage = mCursor.getString(mCursor.getColumnIndex("len_page"));
                // Columns are read as strings and parsed, so a non-numeric value throws
                // NumberFormatException here.
                int firstcharpage = Integer.parseInt(FirstCharPage);
                int lenpage = Integer.parseInt(LenPage);
                String NumberPart = mCursor.getString(mCursor.getColumnIndex("number_part"));
                int numberpart = Integer.parseInt(NumberPart);
                String LinkImg = mCursor.getString(mCursor.getColumnIndex("link_img"));
                String TypePage = mCursor.getString(mCursor.getColumnIndex("type_page"));
                int typepage = Integer.parseInt(TypePage);

                mCursor.close();

                if (typepage == 0) {
                    // Chapter cache: consecutive pages of the same part reuse
                    // PageShowActivity.contentString, and only a change of part reloads the text
                    // and the chapter name.
                    if (PageShowActivity.numberPart != numberpart) {
                        PageShowActivity.contentString = "";
                        // читаем текст из ресурсов в формате txt
                        InputStream ins = getResources().openRawResource(
                                getResources().getIdentifier("raw/"
                                        + filename, "raw",
                                        PageShowActivity.packageName));
                        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
                        try {
                            String line;
                            while ((line = br.readLine()) != null) {
                                PageShowActivity.contentString += line + "\n";
                            }
                        } catch (IOException ignored) {
                        } finally {
                            try {
                                br.close();
                            } catch (IOException ignored) {
                            }
                        }
                        PageShowActivity.numberPart = numberpart;
                        Constants.currentChapter = PageShowActivity.numberPart;
                        // Получаем данные с таблицы
                        int chapterId = PageShowActivity.numberPart + 1;
                        String chapterSelection = "_id=" + chapterId;
                        mCursor = db.query(true, "contents_table", new String[]{
                                        "_id", "name_chapter",
                                        "start_page"},
                                chapterSelection, null, null, null, null, null);
                        if (mCursor != null) {
                            mCursor.moveToFirst();
                        }
                        PageShowActivity.nameChapter = mCursor.getString(mCursor
                                .getColumnIndex("name_chapter"));
                        mCursor.close();

                        // Without the rewarded flag, each chapter change to row 4 or later shows
                        // the interstitial loaded earlier (if it is ready), then replaces it with
                        // a new instance and starts loading, ready for the next chapter change.
                        if (!Constants.rewardedOk) {
                            if (chapterId > 3) {
                                if (Constants.mInterstitialAd.isLoaded()) {
                                    Constants.mInterstitialAd.show();
                                }
                                Constants.mInterstitialAd = new InterstitialAd(
                                        getActivity());
                                Constants.mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                                AdRequest adRequest = new AdRequest.Builder().build();
                                Constants.mInterstitialAd.loadAd(adRequest);
                            }
                        }
                    }
                    // first_char_page is 1-based and len_page is a length. Example: first 1 and
                    // length 500 give substring(0, 500), the first 500 characters of the chapter.
                    firstcharpage -= 1;
                    lenpage += firstcharpage; // конец страницы
                    TextViewPage.setText(PageShowActivity.contentString.substring(firstcharpage, lenpage));
                    // Shows as page, total and chapter name, for example "12 / 99 | " followed by
                    // the cached chapter name.
                    String strInfo = pageNumber + " / " + numPage + " | "
                            + PageShowActivity.nameChapter;
                    TextViewInfo.setText(strInfo);
                    String strTime = " " + Constants.formattedDate;
                    TextViewTime.setText(strTime);
                } else if (typepage == 1) {
                    TextViewPage.setVisibility(View.GONE);
                    String strInfo = pageNumber + " / " + numPage + " | "
                            + PageShowActivity.nameChapter;
                    TextViewInfo.setText(strInfo);
                    String strTime = " " + Constants.formattedDate;
                    TextViewTime.setText(strTime);
                    pageImage.setVisibility(View.VISIBLE);
                    try {
                        pageImage
                                .setImageResource(R.drawable.class.getField(LinkImg)
                                        .getInt(getResources()));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                } else if (typepage == 2) {
                    TextViewPage.setVisibility(View.GONE);
                    String strInfo = pageNumber + " / " + numPage + " | "
                            + PageShowActivity.nameChapter;
                    TextViewInfo.setText(strInfo);
                    String strTime = " " + Constants.formattedDate;
                    TextViewTime.setText(strTime);
                    pageImage.setVisibility(View.VISIBLE);
                    File file = new File(getActivity().getFilesDir(), "ad1.png");
                    if (file.exists()) {
                        pageImage
                                .setImageBitmap(BitmapFactory.decodeFile(file
                                        .getAbsolutePath()));
                    } else {
                        pageImage
                                .setImageBitmap(BitmapFactory.decodeResource(
                                        getResources(), R.drawable.ad1));
                    }

                    File fileAd = new File(getActivity().getFilesDir(), "ad1.xml");
                    if (fileAd.exists()) {
                        pageImage.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(Constants.linkAd1));
                                startActivity(intent);
                            }
                        });
                    } else {
                        pageImage.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.publisher.example/"));
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }
        // All cursors are closed by this point; the next page's onCreateView reopens the database
        // and assigns it to the static field again.
        db.close();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the clock; without this the Timer thread keeps running its task after the views
        // are gone.
        mTimer.cancel();
    }
}
