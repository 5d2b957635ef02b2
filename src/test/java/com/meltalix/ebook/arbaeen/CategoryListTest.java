/*
 * Tests the category list screen with no active network, so PostCategory reads from the local
 * database. addCategory writes a category row and its posts straight into tbl_posts, and open
 * starts PostCategory on that category. The tests cover the launcher reaching the root list of the
 * shipped rows, paging forty posts at a time as the list scrolls, and the message shown for an
 * empty category.
 */
package com.meltalix.ebook.arbaeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.meltalix.ebook.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category list read from the local database, the network being off. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {
	Context app;

	@Before
	public void offline() {
		app = RuntimeEnvironment.getApplication();
		// Setting the active network to null makes Helper.isNetworkAvailable return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Joins the titles of the adapter's items, each followed by ';', for example "Hadith 1;Hadith
	 * 2;".
	 */
	static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.append(((PostItem) list.getAdapter().getItem(i)).title).append(';');
		return titles.toString();
	}

	/** A category of the given id holding the given number of posts. */
	static void addCategory(Context app, int id, int posts) {
		SQLiteDatabase db = new DbHelper(app).open();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("title", "Category " + id);
		// The category is itself a tbl_posts row with type 1 and subtype equal to its id. Its
		// posts point to it through categoryId and get autoincrement ids.
		values.put("type", 1);
		values.put("subtype", id);
		db.insert("tbl_posts", null, values);
		for (int i = 1; i <= posts; i++) {
			values = new ContentValues();
			values.put("title", "Post " + i);
			values.put("categoryId", id);
			db.insert("tbl_posts", null, values);
		}
		db.close();
	}

	static Activity open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCategory.class);
		// ofId and onId both carry the category id, as Start does for the root category.
		intent.putExtra("title", "Category " + id).putExtra("ofId", id).putExtra("onId", id);
		return Robolectric.buildActivity(PostCategory.class, intent).setup().get();
	}

	@Test
	public void launcherOpensTheRootListFromTheShippedData() throws Exception {
		// Start finishes right after starting the list, and Host.openNext returns the activity it
		// started.
		Activity list = Host.openNext(Robolectric.buildActivity(Start.class).setup().get());
		assertTrue(list instanceof PostCategory);
		assertEquals("Hadith 1;Hadith 2;Hadith 3;Explanations;", titles((ListView) list.findViewById(R.id.listView)));
	}

	@Test
	public void listPagesByFortyOnScrollAndStopsOnAnEmptyPage() {
		addCategory(app, 500, 85);
		ListView list = (ListView) open(500).findViewById(R.id.listView);
		assertEquals(40, list.getAdapter().getCount());
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With first item 0 and 10 items showing, the last one shown is item 9 of 40, and no page
		// loads.
		scroll.onScroll(list, 0, 10, 40);
		assertEquals(40, list.getAdapter().getCount());
		// With first item 25 and 10 showing, the list reaches item 34 of 40, and the next forty
		// posts load, starting at Post 41.
		scroll.onScroll(list, 25, 10, 40);
		assertEquals(80, list.getAdapter().getCount());
		assertEquals("Post 41", ((PostItem) list.getAdapter().getItem(40)).title);
		// Items 75 to 79 reach the end of 80, so the last five posts load, making 85. Scrolling to
		// the end again fetches an empty page, which sets finishPostCategory and adds nothing.
		scroll.onScroll(list, 75, 5, 80);
		assertEquals(85, list.getAdapter().getCount());
		scroll.onScroll(list, 80, 5, 85);
		assertTrue(((PostCategory) list.getContext()).finishPostCategory);
		assertEquals(85, list.getAdapter().getCount());
	}

	@Test
	public void emptyCategoryShowsTheMessage() {
		// Category 501 has no posts, so the list stays empty and the message view is shown.
		addCategory(app, 501, 0);
		assertEquals(View.VISIBLE, open(501).findViewById(R.id.message).getVisibility());
	}
}
