package ru.evneria.book.AOTLWFPFJCUCDWAF.service;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Process-wide state shared by the reader and the counting service. Static values are lost with
 * the process unless they are stored under the APP_PREFERENCES keys.
 */
public class Constants {
    public static final String DOMAIN = "http://www.books-maker.example/allappscripts/newbook/";
    public static final String EVNERIA = "http://www.publisher.example/";
    // Broadcast from the page counting service
    public static final String ACTION_COUNTINTENTSERVICE = "com.virenter.books.ru.RESPONSE";
    public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
    // Settings
    public static final String APP_PREFERENCES = "bookpref";
    public static final String APP_PREFERENCES_INSTALLED = "installed";
    public static final String APP_PREFERENCES_SIZEX = "sizeX";
    public static final String APP_PREFERENCES_SIZEY = "sizeY";
    public static final String APP_PREFERENCES_NUMBERPAGES = "numberpages";
    public static final String APP_PREFERENCES_CURRENTPAGE = "currentpage";
    public static final String APP_PREFERENCES_FONTSIZE = "fontsize";
    public static final String APP_PREFERENCES_EXTRASPACE = "extraspace";
    public static final String APP_PREFERENCES_SLEEP = "sleep";
    public static final String APP_PREFERENCES_DAYNIGHT = "daynight";
    public static final String APP_PREFERENCES_MARK = "mark";
    // Mark
    public static final String MARK = "markcheck.php";

    // Line interval
    public static final int LINESPACE = 1;

    public static String formattedDate;

    /**
     * Index 3 is 20.
     */
    public static int[] fontSize = {14,16,18,20,22,24,26,28,30,32,36,38,40};
    public static int[] lineInterval = {1,2,3};
    public static String TITLE_BOOK = "title_book";
    public static String SERIES_BOOK = "series_book";
    public static String AUTHOR_BOOK = "author_book";
    public static int switchDayNight = 0; //0-day, 1-night
    public static int switchScreenLock = 0; //0 - auto off, 1 - no lock
    public static int indexSizeFont = 3;
    public static int indexSpaceExtra = 1;
    public static int pixelSizeFont;
    public static int markCheck = 0;

    // Files book
    public static String[] TitleChapter;
    /**
     * Parallel arrays: entry i is the raw resource name and the title of chapter i. Both need at
     * least chapterCount entries.
     */
    public static String[] Files;
    // Ad
    public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"; // Get your id in account and write
    public static final String APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"; // Get your id in account and write
    public static final String AD_REWARDED_TEST_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
    public static final String POLITIC = "http://www.publisher.example/politic.php"; // Privacy policy page
    public static final String PLAY_GOOGLE = "https://play.google.com/store/apps/developer?id=Sample+Publisher";
    public static String flagAdsPage = "";
    public static String linkAd = "";
    public static String phoneAd = "";
    public static String textAd = "";
    public static String flagAdsPage1 = "";
    public static String linkAd1 = "";
    public static String phoneAd1 = "";
    public static String textAd1 = "";
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Raised by the counting service once per stored page row. The count relies on it being 0 when
     * counting starts, so that it matches the page row ids.
     */
    public static int numPages = 0;
    public static int curPage = 0;
    public static int currentChapter = 0;
    /**
     * chapterCount, maxLineCount, screenWidth and pixelSizeFont must be set before the counting
     * service starts, because the layout reads them directly.
     */
    public static int maxLineCount = 0;
    public static int chapterCount = 0;
    public static int lineHeight = 0;
    /**
     * True only while the counting service is running.
     */
    public static boolean countPages = false;
    public static boolean brCastShow = false;
    public static boolean brCastCount = false;
    public static InterstitialAd mInterstitialAd;

    public static RewardedAd rewardedAd;
    public static boolean rewardedOk = false;
    /**
     * From chapter index 3 on, subPart counts chapters and the service adds an extra empty page
     * each time it reaches subPartConst. With 3, that is chapters 5, 8, 11 and so on.
     */
    public static int subPartConst = 3;
    public static int subPart = 0;

}
