/*
 * Exercises the post screen with the active network set to null before each test, so lists and
 * posts are read from the local database. One test starts its own ContentServer, only to serve an
 * image, and stops it in a finally block because the class has no @After method. menu opens the
 * options popup and clicks one of its buttons; next idles the main looper so that the activity
 * started by a click is recorded, then opens it. Other posts are opened through OnlineTest.post
 * and lists through CategoryListTest.open.
 */
package com.meltalix.ebook.arbaeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.meltalix.ebook.stubs.ContentServer;
import com.meltalix.ebook.stubs.Host;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post screen's menu, tabs, favourite box, notification and back buttons, read locally. */
@RunWith(RobolectricTestRunner.class)
public class PostScreenTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void offline() {
		// A null active network keeps every screen in these tests reading what is stored.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Clicks a button of the options menu and returns the menu. */
	static View menu(Activity post, int button) {
		post.findViewById(R.id.menu).performClick();
		// The menu is the content of the last popup window the application showed.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Button 0 clicks nothing, so a test can just read the menu's buttons.
		if (button != 0)
			menu.findViewById(button).performClick();
		return menu;
	}

	static Activity next(Activity from) throws Exception {
		// The click's start of an activity runs from the main looper, so it is idled before the
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Host.openNext(from);
	}

	@Test
	public void nextAndPreviousFollowTheListThePostWasOpenedFrom() throws Exception {
		Activity list = CategoryListTest.open(1);
		Activity second = OnlineTest.tap(list, 1);
		assertEquals("Hadith 2", second.getIntent().getStringExtra("title"));
		menu(second, R.id.btnNext);
		Activity third = next(second);
		assertEquals("Hadith 3", third.getIntent().getStringExtra("title"));
		// Hadith 3 is post 4, so the intent extras, not the row positions, decide which post
		// opens.
		assertEquals(4, third.getIntent().getIntExtra("ofId", 0));
		// The menu of the third post hides the next button.
		assertEquals(View.GONE, menu(third, 0).findViewById(R.id.btnNext).getVisibility());
		menu(third, R.id.btnPrev);
		assertEquals("Hadith 2", next(third).getIntent().getStringExtra("title"));
		menu(second, R.id.btnPrev);
		// Going back from the second post reaches post 2.
		assertEquals(2, next(second).getIntent().getIntExtra("ofId", 0));
	}

	@Test
	public void categoryRowHandsOnItsImage() throws Exception {
		SQLiteDatabase db = new DbHelper(app).open();
		ContentValues values = new ContentValues();
		values.put("img", "http://127.0.0.1:8765/files/cover.png");
		db.update("tbl_posts", values, "id=100", null);
		// Row 3 of category 1 is post 100, and its stored image is handed to the screen it opens
		// as the img extra.
		assertEquals("http://127.0.0.1:8765/files/cover.png", OnlineTest.tap(CategoryListTest.open(1), 3).getIntent().getStringExtra("img"));
	}

	@Test
	public void tabsOfAPostWithContentAndFilesHaveTheirOwnIcons() throws Exception {
		SQLiteDatabase db = new DbHelper(app).open();
		ContentValues values = new ContentValues();
		values.put("postId", 2);
		values.put("title", "Notes");
		values.put("address", "http://127.0.0.1:8765/files/hadith-1.txt");
		db.insert("tbl_post_file", null, values);
		Activity post = OnlineTest.post(2);
		ViewPager pager = (ViewPager) post.findViewById(R.id.pager);
		PagerSlidingTabStrip.IconTabProvider tabs = (PagerSlidingTabStrip.IconTabProvider) pager.getAdapter();
		// Content and one file give two tabs, each with its own icon.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(R.drawable.tab_home, tabs.getPageIconResId(0));
		assertEquals(R.drawable.tab_download, tabs.getPageIconResId(1));

		values.put("postId", 4);
		db.insert("tbl_post_file", null, values);
		ContentValues noContent = new ContentValues();
		noContent.put("content", "");
		// With empty content, post 4 keeps only the files tab.
		db.update("tbl_posts", noContent, "id=4", null);
		pager = (ViewPager) OnlineTest.post(4).findViewById(R.id.pager);
		// The pager builds its pages from the main looper, so it is idled before the page is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getAdapter().getCount());
		assertNotNull(pager.getChildAt(0).findViewById(R.id.post_files));
	}

	@Test
	public void textViewSettingShowsTheContentWithItsImagesLoaded() throws Exception {
		ContentServer server = new ContentServer(app.getString(R.string.serverUrl));
		try {
			// Setting showOnTextView to 1 shows the content in a TextView instead of the web view.
			app.getSharedPreferences("SETTING", 0).edit().putInt("showOnTextView", 1).commit();
			ContentValues values = new ContentValues();
			values.put("content", "<p>Text</p><img src=\"" + app.getString(R.string.serverUrl) + "files/hadith.png\"/>");
			new DbHelper(app).open().update("tbl_posts", values, "id=3", null);
			TextView content = (TextView) OnlineTest.post(3).findViewById(R.id.showContentView);
			assertTrue(content.getText().toString().startsWith("Text"));
			final ImageSpan image = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0];
			Host.until(new Callable<Boolean>() {
				public Boolean call() {
					// The span's drawable only gets a width once the image has been fetched from
					// the server.
					return image.getDrawable().getBounds().width() > 0;
				}
			});
		} finally {
			server.stop();
		}
	}

	@Test
	public void shareSendsTheContent() throws Exception {
		menu(OnlineTest.post(3), R.id.btnShare);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the post's own content; post 3 holds the text of hadith 2.
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("The text of hadith 2"));
	}

	@Test
	public void zoomIsKeptForTheNextPostOpened() throws Exception {
		showContent post = OnlineTest.post(2);
		menu(post, R.id.btnZoomIn);
		menu(post, R.id.btnZoomIn);
		// 140 after two taps and 120 after one step back means each tap moves the zoom by 20 from
		// 100.
		assertEquals(140, post.webView.getSettings().getTextZoom());
		menu(post, R.id.btnZoomOut);
		// The next post opened starts at the zoom the last one left.
		assertEquals(120, OnlineTest.post(3).webView.getSettings().getTextZoom());
	}

	@Test
	public void favouriteIsStoredAndShownNextTime() {
		CheckBox faved = (CheckBox) OnlineTest.post(3).findViewById(R.id.faveChecked);
		assertFalse(faved.isChecked());
		long clicked = System.currentTimeMillis();
		faved.performClick();
		Cursor time = new DbHelper(app).open().rawQuery("select favedTime from tbl_posts where id=3", null);
		time.moveToFirst();
		// The stored time is the time of the click or later.
		assertTrue(time.getLong(0) >= clicked);
		assertTrue(((CheckBox) OnlineTest.post(3).findViewById(R.id.faveChecked)).isChecked());
		// The favourite belongs to post 3 only.
		assertFalse(((CheckBox) OnlineTest.post(4).findViewById(R.id.faveChecked)).isChecked());
	}

	@Test
	public void notificationOfTheExtraNotIdIsCancelledOnOpen() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(7, new Notification());
		Intent intent = new Intent(app, showContent.class).putExtra("title", "Hadith 2").putExtra("ofId", 3).putExtra("notId", 7);
		Robolectric.buildActivity(showContent.class, intent).setup();
		// The notification whose id came as notId is cancelled when the post opens.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void backButtonsCloseBothScreens() {
		Activity list = CategoryListTest.open(1);
		((ViewGroup) list.findViewById(R.id.categoryTitle).getParent()).getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		Activity post = OnlineTest.post(2);
		((ViewGroup) post.findViewById(R.id.postTitle).getParent()).getChildAt(0).performClick();
		assertTrue(post.isFinishing());
	}
}
