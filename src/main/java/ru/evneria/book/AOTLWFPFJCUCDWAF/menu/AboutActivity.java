/*
 * Builds a contents list from the book database and routes the size, spacing and switch controls
 * to one click handler. Every change ends in save, which writes one preference, starts the reader
 * and finishes the menu, so the reader's onCreate is where a setting takes effect. recount checks
 * the index ranges before anything is written.
 */
package ru.evneria.book.AOTLWFPFJCUCDWAF.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import ru.evneria.book.AOTLWFPFJCUCDWAF.PageShowActivity;
import ru.evneria.book.AOTLWFPFJCUCDWAF.R;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.BookDB;
import ru.evneria.book.AOTLWFPFJCUCDWAF.service.Constants;

/**
 * The reader's menu: contents, font size, line spacing, day or night and the screen lock. Each
 * choice is saved and reopens the reader, whose start applies it; a new font size or spacing
 * clears APP_PREFERENCES_INSTALLED so that the start counts the book again.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    SharedPreferences mSettings;
    /**
     * Filled in step with startPages from the same rows, in NUMBER_CHAPTER order, so a list
     * position indexes both lists.
     */
    final ArrayList<String> chapters = new ArrayList<>();
    final ArrayList<Integer> startPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        mSettings = getSharedPreferences(Constants.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Оглавление
        SQLiteDatabase db = new BookDB(this).getReadableDatabase();
        // Columns are read by index in the order of this projection, 0 the name and 1 the start
        // page. The values are copied into the lists, so the cursor and database can close before
        // the list is shown.
        Cursor mCursor = db.query(BookDB.CONTENTS_TABLE, new String[]{BookDB.NAME_CHAPTER,
                BookDB.START_PAGE}, null, null, null, null, BookDB.NUMBER_CHAPTER);
        while (mCursor.moveToNext()) {
            chapters.add(mCursor.getString(0));
            startPages.add(mCursor.getInt(1));
        }
        mCursor.close();
        db.close();
        ListView listContents = findViewById(R.id.ListContents);
        listContents.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, chapters));
        listContents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The start page is a pager position; for example, the fourth chapter reopens the
                // reader at position 10.
                Constants.curPage = startPages.get(position);
                save(Constants.APP_PREFERENCES_CURRENTPAGE, Constants.curPage);
            }
        });
        ((CheckBox) findViewById(R.id.CheckBoxNight)).setChecked(Constants.switchDayNight == 1);
        ((CheckBox) findViewById(R.id.CheckBoxScreenLock)).setChecked(Constants.switchScreenLock == 1);
        findViewById(R.id.ButtonFontSmaller).setOnClickListener(this);
        findViewById(R.id.ButtonFontLarger).setOnClickListener(this);
        findViewById(R.id.ButtonSpaceSmaller).setOnClickListener(this);
        findViewById(R.id.ButtonSpaceLarger).setOnClickListener(this);
        findViewById(R.id.CheckBoxNight).setOnClickListener(this);
        findViewById(R.id.CheckBoxScreenLock).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button passes the current index moved by one step, for example 3 to 4 for a larger
        // font, and leaves the range check to recount.
        switch (v.getId()) {
            case R.id.ButtonFontSmaller:
                recount(Constants.indexSizeFont - 1, Constants.indexSpaceExtra);
                break;
            case R.id.ButtonFontLarger:
                recount(Constants.indexSizeFont + 1, Constants.indexSpaceExtra);
                break;
            case R.id.ButtonSpaceSmaller:
                recount(Constants.indexSizeFont, Constants.indexSpaceExtra - 1);
                break;
            case R.id.ButtonSpaceLarger:
                recount(Constants.indexSizeFont, Constants.indexSpaceExtra + 1);
                break;
            case R.id.CheckBoxNight:
                // A CheckBox toggles itself before its click listener runs, so isChecked already
                // gives the new state.
                Constants.switchDayNight = ((CheckBox) v).isChecked() ? 1 : 0;
                save(Constants.APP_PREFERENCES_DAYNIGHT, Constants.switchDayNight);
                break;
            case R.id.CheckBoxScreenLock:
                Constants.switchScreenLock = ((CheckBox) v).isChecked() ? 1 : 0;
                save(Constants.APP_PREFERENCES_SLEEP, Constants.switchScreenLock);
                break;
        }
    }

    // Размер шрифта и межстрочный интервал в пределах Constants.fontSize и Constants.lineInterval
    private void recount(int font, int space) {
        // An out-of-range step returns before any write. At the smallest or largest size, a press
        // does nothing and the menu stays open.
        if (font < 0 || font >= Constants.fontSize.length
                || space < 0 || space >= Constants.lineInterval.length) {
            return;
        }
        Constants.indexSizeFont = font;
        Constants.indexSpaceExtra = space;
        // Both indices change lineHeight, so INSTALLED goes to 0. The reader's next start then
        // counts again and resets curPage to 0 instead of restoring the saved page.
        mSettings.edit().putInt(Constants.APP_PREFERENCES_EXTRASPACE, space)
                .putInt(Constants.APP_PREFERENCES_INSTALLED, 0).apply();
        save(Constants.APP_PREFERENCES_FONTSIZE, font);
    }

    // Saves the choice and reopens the reader, which applies it at its start
    private void save(String key, int value) {
        mSettings.edit().putInt(key, value).apply();
        Intent intent = new Intent(this, PageShowActivity.class);
        // CLEAR_TOP drops activities stacked above a reader already in the task, and finish closes
        // this menu as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
