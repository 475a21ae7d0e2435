package ru.evneria.book.AOTLWFPFJCUCDWAF;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.CountIntentService;

/**
 * The reader: shows the book page by page, and starts the page count when the book has not been
 * counted for this font and screen size.
 */
public class PageShowActivity extends FragmentActivity {

    static int PAGE_COUNT;
    static FragmentStatePagerAdapter pagerAdapter;
    // Part whose text PageFragment has loaded into contentString, and its chapter name
    static int numberPart = -1;
    static String contentString;
    static String nameChapter;
    static String packageName;
    SharedPreferences mSettings;
    BroadcastReceiver countReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        packageName = getPackageName();
        // Настройки
        mSettings = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE);
        Constants.indexSizeFont = mSettings.getInt(Constants.APP_PREFERENCES_FONTSIZE, 3);
        Constants.indexSpaceExtra = mSettings.getInt(Constants.APP_PREFERENCES_EXTRASPACE, 1);
        Constants.switchScreenLock = mSettings.getInt(Constants.APP_PREFERENCES_SLEEP, 0);
        Constants.switchDayNight = mSettings.getInt(Constants.APP_PREFERENCES_DAYNIGHT, 0);
        // Книга
        Constants.Files = getResources().getStringArray(R.array.Files);
        Constants.TitleChapter = getResources().getStringArray(R.array.TitleChapter);
        Constants.chapterCount = Constants.Files.length;
        // Область текста страницы: экран без полей и двух строк (время и номер страницы)
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int margin = getResources().getDimensionPixelSize(R.dimen.page_margin);
        int bar = getResources().getDimensionPixelSize(R.dimen.page_bar);
        Constants.screenWidth = metrics.widthPixels - 2 * margin;
        Constants.screenHeight = metrics.heightPixels - 2 * margin - 2 * bar;
        // Rounded up, so that the count never measures text narrower than the page shows it
        Constants.pixelSizeFont = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                Constants.fontSize[Constants.indexSizeFont], metrics));
        Paint paint = new Paint();
        paint.setTextSize(Constants.pixelSizeFont);
        Constants.lineHeight = paint.getFontMetricsInt(null)
                + Constants.lineInterval[Constants.indexSpaceExtra];
        // The count lays out lines 0 to maxLineCount
        Constants.maxLineCount = Constants.screenHeight / Constants.lineHeight - 1;
        // Подсчёт страниц при первом запуске или новом размере экрана
        if (mSettings.getInt(Constants.APP_PREFERENCES_INSTALLED, 0) != 1
                || mSettings.getInt(Constants.APP_PREFERENCES_SIZEX, 0) != Constants.screenWidth
                || mSettings.getInt(Constants.APP_PREFERENCES_SIZEY, 0) != Constants.screenHeight) {
            Constants.numPages = 0;
            Constants.curPage = 0;
            startService(new Intent(this, CountIntentService.class));
        } else {
            Constants.numPages = mSettings.getInt(Constants.APP_PREFERENCES_NUMBERPAGES, 0);
            Constants.curPage = mSettings.getInt(Constants.APP_PREFERENCES_CURRENTPAGE, 0);
        }
        PAGE_COUNT = Constants.numPages + 1;
        // Pages come in while the count runs
        countReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PAGE_COUNT = Constants.numPages + 1;
                pagerAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter(Constants.ACTION_COUNTINTENTSERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(countReceiver, filter);

        ViewPager pager = findViewById(R.id.pager);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(Constants.curPage);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Constants.curPage = position;
                mSettings.edit().putInt(Constants.APP_PREFERENCES_CURRENTPAGE, position).apply();
            }
        });
        if (Constants.switchScreenLock == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Реклама
        Constants.mInterstitialAd = new InterstitialAd(this);
        Constants.mInterstitialAd.setAdUnitId(Constants.AD_UNIT_ID);
        Constants.mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(countReceiver);
        super.onDestroy();
    }

    private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        boolean committing = false;

        MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        // PageFragment notifies the adapter from onCreateView, inside the commit of its page. The
        // pager's nested update that this starts finds its pages in place and must not commit the
        // same transaction again.
        @Override
        public void finishUpdate(ViewGroup container) {
            if (!committing) {
                committing = true;
                super.finishUpdate(container);
                committing = false;
            }
        }
    }
}
