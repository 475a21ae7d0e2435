/*
 * Splits every chapter of the book into screen-sized pages in the background and stores the result
 * in BookDB, so a page can later be found by its row id without measuring text again. It runs as a
 * foreground service and wipes both tables. For each chapter it reads the raw text resource,
 * records the chapter's first page in the contents table, and walks the text word by word with a
 * Paint sized to pixelSizeFont. It cuts a new line whenever the next word would reach screenWidth.
 * Layout inputs and running counters are shared static fields in Constants. Progress goes out as
 * broadcasts, and the final totals go into SharedPreferences.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.evneria.book.AOTLWFPFJCUCDWAF.R;

import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.Files;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.TitleChapter;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.chapterCount;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.countPages;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.indexSizeFont;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.indexSpaceExtra;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.markCheck;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.maxLineCount;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.pixelSizeFont;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.screenHeight;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.screenWidth;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.subPart;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.subPartConst;
import static ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants.switchScreenLock;

public class CountIntentService extends IntentService {

    final static int NOTIFICATION_ID = 1961;
    final String NOTIFICATION_CHANNEL_ID="ru.evneria.book";
    final String CHANNEL_NAME="Book Background Service";
    /**
     * Created for each run once pixelSizeFont is known, and used only to measure word widths.
     */
    Paint paint;
    private static final String TAG = "myLogs";

    public CountIntentService() {
        super("pagecounter");
        paint = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the IntentService worker thread, so the whole count stays off the main thread;
     * queued requests run one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                0);
        // Android 8.0 and later need a notification channel before the foreground notification can
        // be posted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.book_count_process));
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the progress notification from being removed by the user's
            // clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(NOTIFICATION_ID, notification);
        }else {
            // до версии Android 8.0
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.book_count_process));

            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(NOTIFICATION_ID, notification);

        }
        // Set before any work starts and cleared at the very end, so it marks a count in progress.
        Constants.countPages = true;
        BookDB bookDB = new BookDB( this );
        SQLiteDatabase db = bookDB.getWritableDatabase();
        // Wipes the previous layout so ids restart at 1. Those ids match Constants.numPages only
        // if that counter is 0 on entry, because it is not reset here.
        bookDB.onTruncate(db);
        paint = new Paint();
        paint.setTextSize(pixelSizeFont);


        // strForPrint holds the unread rest of the chapter and str the unread rest of the current
        // line. Both are empty when a chapter ends, so declaring them outside the loop carries
        // nothing over.
        String strForPrint = "";
        String str = "";
        int strLen = 0;
        int i;
        //Массив для хранения данных каждой таблицы
        ContentValues cv = new ContentValues();
        // cv is reused for every page row and cv1 for every contents row. Each insert sets all of
        // their keys, so no value leaks from the previous row.
        ContentValues cv1 = new ContentValues();
        for (i = 0; i < chapterCount; i++) {
            String fileName = Files[i];
            String fileTitle = TitleChapter[i];

            // Finds the chapter text by resource name. An unknown name gives id 0, and
            // openRawResource then throws.
            int resID = getResources().getIdentifier("raw/"+fileName, "raw", getPackageName());
            InputStream is = getResources().openRawResource(resID);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            try {
                // Every line is stored with a trailing newline, so the text always ends in one,
                // which the line splitting below relies on.
                while ((line = reader.readLine()) != null) {
                    strForPrint = strForPrint + line + "\n";
                }
            } catch (IOException e) {

            } finally {

                try {
                    reader.close();
                } catch (IOException e) {

                }

            }
            // first is the 1-based offset in the chapter text where the current page starts, and
            // lenstr is the number of characters placed on it so far. currentline and summline
            // hold the line index on the page and the pixel width already used on that line.
            int first = 1;
            int lenstr = 0;
            int currentline = 0;
            int summline = 0;
            int lengthStr = strForPrint.length();
            // numPages now equals the id this chapter's first page will receive, so it is stored
            // as START_PAGE. After each page is written, it is raised again to the id of the page
            // in progress.
            Constants.numPages++;
            cv1.put(BookDB.NAME_CHAPTER, fileTitle);
            cv1.put(BookDB.START_PAGE, Constants.numPages);
            db.insert(BookDB.CONTENTS_TABLE, null, cv1);
            while (lengthStr!=0) {
                // take the next line of the chapter text
                if (strLen == 0) {
                    // Moves the first line, including its newline, into str: "ab cd\nef\n" gives
                    // str "ab cd\n" and leaves "ef\n".
                    int lineEnd = strForPrint.indexOf("\n", 0);
                    str = strForPrint.substring(0, ++lineEnd);
                    strLen = str.length();
                    strForPrint = strForPrint.substring(strLen, lengthStr);
                    lengthStr = strForPrint.length();
                }


                // lay out the line word by word until the page is full
                while (currentline <= maxLineCount && strLen > 0) {
                    // A word runs through its trailing space, or through the newline for the last
                    // word. This means lenstr counts spaces and line ends too: "ab cd\n" yields
                    // "ab " and then "cd\n".
                    int wordEnd = str.indexOf(" ", 0) + 1;
                    if (wordEnd == 0) wordEnd = str.indexOf("\n", 0) + 1;
                    String word = str.substring(0, wordEnd);
                    // The marker is recognised only as the current word and only as exactly "<img>
                    // ". The text page built so far is written first, even if it holds no
                    // characters.
                    if (word.equals("<img> ")) {

                    cv.put(BookDB.NUMBER_PART, i);
                    cv.put(BookDB.FILENAME_PART, fileName);
                    cv.put(BookDB.FIRST_CHAR_PAGE, first);
                    cv.put(BookDB.LEN_PAGE, lenstr);
                    cv.put(BookDB.LINK_IMG, "null");
                    cv.put(BookDB.TYPE_PAGE,0);
                    db.insert(BookDB.PAGES_TABLE, null, cv);
                    Constants.numPages++;
                        // After the marker, the link runs up to the next "<", and everything from
                        // there through the newline is dropped. For example, "pic<end>\n" gives
                        // the link "pic".
                        int markerLength = word.length();
                        String forPrint = str.substring(markerLength, strLen);
                        int strlen = forPrint.length();
                        int imglinechar = forPrint.indexOf("<", 0);
                        first = first + lenstr;
                        lenstr = 0;
                        String imageLink = forPrint.substring(0, imglinechar);
                        int linkLength = imageLink.length();
                        forPrint = forPrint.substring(linkLength, strlen);
                        strlen = forPrint.length();
                        int lineEnd = forPrint.indexOf("\n", 0);
                        String firstline = forPrint.substring(0, ++lineEnd);
                        int restLength = firstline.length();
                        forPrint = forPrint.substring(restLength, strlen);
                        str = forPrint;
                        strLen = str.length();
                        // The image takes a page of its own, so layout restarts on a fresh page
                        // after it.
                        currentline = 0;
                        summline = 0;
                        cv.put(BookDB.NUMBER_PART, i);
                        cv.put(BookDB.FILENAME_PART, fileName);
                        cv.put(BookDB.FIRST_CHAR_PAGE, 0);
                        cv.put(BookDB.LEN_PAGE, 0);
                        cv.put(BookDB.LINK_IMG, imageLink);
                        cv.put(BookDB.TYPE_PAGE,1);
                        db.insert(BookDB.PAGES_TABLE, null, cv);
                        Constants.numPages++;
                        // first skips the marker, link and line rest, so the next text page starts
                        // right after the image line; the image row itself stores offset 0 and
                        // length 0.
                        first = first + markerLength + linkLength + restLength;
                        } else {
                            int wordLength = word.length();

                            // The width is rounded up to whole pixels before it is added to the
                            // line total.
                            int wordWidth = (int) Math.ceil(paint.measureText(word));
                            // a word wider than the screen is cut down to fit
                            if (wordWidth >= screenWidth) {
                                // Estimates a per-character width (integer division, then float)
                                // to guess how many characters fit, then drops one more character
                                // on each pass until the piece is narrower than the screen. For
                                // example, 1200 px over 40 characters gives 30, 1080/30 = 36,
                                // minus 1 is 35, and the first try keeps 34 characters. Only the
                                // kept piece is consumed below, so the rest of the word flows onto
                                // following lines.
                                float onesymbol = wordWidth / wordLength;
                                int normalTextLen = (int) Math.floor(screenWidth / onesymbol) - 1;
                                int nn = 1;
                                do {
                                    word = word.substring(0, normalTextLen - nn);
                                    wordLength = word.length();
                                    wordWidth = (int) Math.ceil(paint.measureText(word));
                                    nn++;
                                } while (wordWidth >= screenWidth);
                            }
                            summline += wordWidth;
                            // A word that would reach the screen edge is not consumed. The line
                            // ends, and the same word is measured again at the start of the next
                            // line, or of a new page when this was line maxLineCount.
                            if (summline >= screenWidth) {

                                if (currentline == maxLineCount) {

                                    // Writes a full text page covering characters first through
                                    // first+lenstr-1 of the chapter; the next page starts right
                                    // after them.
                                    cv.put(BookDB.NUMBER_PART, i);
                                    cv.put(BookDB.FILENAME_PART, fileName);
                                    cv.put(BookDB.FIRST_CHAR_PAGE, first);
                                    cv.put(BookDB.LEN_PAGE, lenstr);
                                    cv.put(BookDB.LINK_IMG, "null");
                                    cv.put(BookDB.TYPE_PAGE,0);
                                    db.insert(BookDB.PAGES_TABLE, null, cv);
                                    Constants.numPages++;
                                    currentline = 0;
                                    summline = 0;
                                    first = first + lenstr;
                                    lenstr = 0;

                                } else {
                                    currentline++;
                                    summline = 0;
                                }

                            } else {
                                // The word fits, so it joins the page and is removed from the
                                // line.
                                lenstr += wordLength;
                                str = str.substring(wordLength, strLen);
                                strLen = str.length();
                            }
                        }
                }

                if (currentline == maxLineCount) {

                    cv.put(BookDB.NUMBER_PART, i);
                    cv.put(BookDB.FILENAME_PART, fileName);
                    cv.put(BookDB.FIRST_CHAR_PAGE, first);
                    cv.put(BookDB.LEN_PAGE, lenstr);
                    cv.put(BookDB.LINK_IMG, "null");
                    cv.put(BookDB.TYPE_PAGE,0);
                    db.insert(BookDB.PAGES_TABLE, null, cv);
                    Constants.numPages++;
                    currentline = 0;
                    summline = 0;
                    first = first + lenstr;
                    lenstr = 0;
                } else if(strLen == 0){
                    currentline++;
                    summline = 0;
                }

            }
            // Stores the chapter's last, possibly short, page. numPages is not raised here because
            // it already equals this page's id; the next chapter's first increment moves past it.
            cv.put(BookDB.NUMBER_PART, i);
            cv.put(BookDB.FILENAME_PART, fileName);
            cv.put(BookDB.FIRST_CHAR_PAGE, first);
            cv.put(BookDB.LEN_PAGE, lenstr);
            cv.put(BookDB.LINK_IMG, "null");
            cv.put(BookDB.TYPE_PAGE,0);
            db.insert(BookDB.PAGES_TABLE, null, cv);
            // After the first chapter, an extra row of type 2 with no text is added.
            if(i==0) {
                Constants.numPages++;
                cv.put(BookDB.NUMBER_PART, i);
                cv.put(BookDB.FILENAME_PART, fileName);
                cv.put(BookDB.FIRST_CHAR_PAGE, first);
                cv.put(BookDB.LEN_PAGE, 0);
                cv.put(BookDB.LINK_IMG, "null");
                cv.put(BookDB.TYPE_PAGE,2);
                db.insert(BookDB.PAGES_TABLE, null, cv);

            }
            // From the third chapter on, each chapter is followed by an empty text row of length
            // 0.
            if(i>1) {
                Constants.numPages++;
                cv.put(BookDB.NUMBER_PART, i);
                cv.put(BookDB.FILENAME_PART, fileName);
                cv.put(BookDB.FIRST_CHAR_PAGE, first);
                cv.put(BookDB.LEN_PAGE, 0);
                cv.put(BookDB.LINK_IMG, "null");
                cv.put(BookDB.TYPE_PAGE,0);
                db.insert(BookDB.PAGES_TABLE, null, cv);
            }
            // subPart counts chapters from index 3 on across the run. Each subPartConst-th one
            // gets another empty row: with subPartConst 3 and subPart starting at 0, this happens
            // after indexes 5, 8, 11 and so on.
            if(i>2) {
                subPart++;
                if (subPart == subPartConst) {
                    subPart = 0;
                    Constants.numPages++;
                    cv.put(BookDB.NUMBER_PART, i);
                    cv.put(BookDB.FILENAME_PART, fileName);
                    cv.put(BookDB.FIRST_CHAR_PAGE, first);
                    cv.put(BookDB.LEN_PAGE, 0);
                    cv.put(BookDB.LINK_IMG, "null");
                    cv.put(BookDB.TYPE_PAGE, 0);
                    db.insert(BookDB.PAGES_TABLE, null, cv);
                }
            }

            // A progress broadcast with value 1 is sent after each chapter from the fourth on.
            if (i > 2) {
                Intent responseIntent = new Intent();
                responseIntent.setAction(Constants.ACTION_COUNTINTENTSERVICE);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(Constants.EXTRA_KEY_OUT, 1);
                sendBroadcast(responseIntent);
            }
        } // end of the chapter loop
        //Numpages is max now for maxPart
        Constants.numPages++;
        // A closing empty row with part 0 and no file name. numPages is raised first, so with one
        // increment per row it ends equal to the total row count saved below.
        cv.put(BookDB.NUMBER_PART, 0);
        cv.put(BookDB.FILENAME_PART, "");
        cv.put(BookDB.FIRST_CHAR_PAGE,  0);
        cv.put(BookDB.LEN_PAGE, 0);
        cv.put(BookDB.LINK_IMG, "null");
        cv.put(BookDB.TYPE_PAGE,0);
        db.insert(BookDB.PAGES_TABLE, null, cv);
        db.close();
        // write prefs for first launch
        SharedPreferences.Editor editor = getSharedPreferences(Constants.APP_PREFERENCES, 0).edit();
        // Saves the page total with the screen size, font and spacing indexes the layout was
        // computed for, and marks the book as installed.
        editor.putInt(Constants.APP_PREFERENCES_INSTALLED, 1);
        editor.putInt(Constants.APP_PREFERENCES_SIZEX, screenWidth);
        editor.putInt(Constants.APP_PREFERENCES_SIZEY, screenHeight);
        editor.putInt(Constants.APP_PREFERENCES_NUMBERPAGES, Constants.numPages);
        editor.putInt(Constants.APP_PREFERENCES_CURRENTPAGE, Constants.curPage);
        editor.putInt(Constants.APP_PREFERENCES_FONTSIZE, indexSizeFont);
        editor.putInt(Constants.APP_PREFERENCES_EXTRASPACE, indexSpaceExtra);
        editor.putInt(Constants.APP_PREFERENCES_SLEEP, switchScreenLock);
        editor.putInt(Constants.APP_PREFERENCES_MARK, markCheck);
        editor.apply();
        // The final broadcast, with value 2, signals that the count is complete.
        Intent responseIntent = new Intent();
        responseIntent.setAction(Constants.ACTION_COUNTINTENTSERVICE);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(Constants.EXTRA_KEY_OUT, 2);
        sendBroadcast(responseIntent);
        // Resets the shared state so a later run starts its subPart count from zero.
        countPages = false;
        subPart = 0;
        // Leaves the foreground state; the IntentService stops itself once no further intents are
        // queued.
        stopForeground(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
