/*
 * Checks how the app reads categories and posts from a ContentServer that each test starts on the
 * port of serverUrl. The tests cover paging, stored copies, the retry dialog and waiting for a
 * network. The static helpers are also used by other test classes: listed, shown and tap each pass
 * a condition to Host.until, covering the adapter and the loading view, the web view's loaded
 * data, or a started activity, before they return. silent and answer make requests hang by
 * stopping the server and holding its port with a bare socket. They then release the port and
 * restart the server, while count reads the results back from the database.
 */
package com.meltalix.ebook.arbaeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalix.ebook.stubs.ContentServer;
import com.meltalix.ebook.stubs.Host;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that read the content server (the stand-in in stubs/, started by each test). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	Context app = RuntimeEnvironment.getApplication();
	ContentServer server;
	ServerSocket silent;
	SQLiteDatabase db;

	@Before
	public void start() throws Exception {
		server = new ContentServer(app.getString(R.string.serverUrl));
		db = new DbHelper(app).open();
	}

	@After
	public void stop() throws Exception {
		// Null when a test stopped the server and cleared the field itself, as
		// failedReplyWithNoLocalListAsksToRetry does.
		if (server != null)
			server.stop();
		if (silent != null)
			silent.close();
	}

	static ListView listed(final Activity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold, so the returned list is from a finished load, also after a
				// scroll has asked for another page.
				return list.getAdapter() != null && activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE;
			}
		});
		return list;
	}

	static showContent shown(final showContent post) throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Only content loaded with loadDataWithBaseURL counts; page returns the data of
				// that last call.
				return post.webView != null && shadowOf(post.webView).getLastLoadDataWithBaseURL() != null;
			}
		});
		return post;
	}

	static String page(showContent post) {
		return shadowOf(post.webView).getLastLoadDataWithBaseURL().data;
	}

	/** Taps row i and opens the screen it starts. */
	static Activity tap(final Activity list, int i) throws Exception {
		ListView rows = listed(list);
		// Position and id are both i, on a freshly built row; peekNextStartedActivity below leaves
		// the intent in place for Host.openNext.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(list).peekNextStartedActivity() != null;
			}
		});
		return Host.openNext(list);
	}

	static showContent post(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), showContent.class);
		// ofId and onId both get the same id; the activity is set up but not waited for, so
		// callers that need the page pass it to shown.
		intent.putExtra("title", "Post " + id).putExtra("ofId", id).putExtra("onId", id);
		return Robolectric.buildActivity(showContent.class, intent).setup().get();
	}

	int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void onlineListStoresTheCategoryAndPagesUntilAnEmptyPage() throws Exception {
		PostCategory list = (PostCategory) Host.openNext(Robolectric.buildActivity(Start.class).setup().get());
		ListView rows = listed(list);
		// The first page holds 40 rows.
		assertEquals(40, rows.getAdapter().getCount());
		assertEquals("Arbaeen", ((TextView) list.findViewById(R.id.categoryTitle)).getText().toString());
		// Reading the list online stores category 1 as storable.
		assertEquals(1, count("select * from tbl_category where id=1 and storable=1"));
		rows.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener scroll = shadowOf(rows).getOnScrollListener();
		// Reports rows 30 to 39 of 40 visible, the end of the list, which asks for the page from
		// index 40.
		scroll.onScroll(rows, 30, 10, 40);
		rows = listed(list);
		// That page adds one row, Explanations, and the list stays at row 30 instead of jumping to
		// the top.
		assertEquals(41, rows.getAdapter().getCount());
		assertEquals(30, rows.getFirstVisiblePosition());
		assertEquals("Explanations", ((PostItem) rows.getAdapter().getItem(40)).title);
		// At the end again with 41 rows, the next page comes back empty: the list is marked
		// finished and keeps its 41 rows.
		shadowOf(rows).getOnScrollListener().onScroll(rows, 31, 10, 41);
		listed(list);
		assertTrue(list.finishPostCategory);
		assertEquals(41, rows.getAdapter().getCount());
	}

	@Test
	public void tappingRowsOpensCategoriesAndPosts() throws Exception {
		// A local post 41 with other content is stored first; the page opened from row 39 must
		// still show the online text of hadith 40.
		ContentValues note = new ContentValues();
		note.put("id", 41);
		note.put("content", "<p>A note kept here</p>");
		db.insert("tbl_posts", null, note);
		PostCategory root = (PostCategory) CategoryListTest.open(1);
		ListView rows = listed(root);
		assertTrue(page(shown((showContent) tap(root, 39))).contains("hadith 40"));
		// Loads the second page, so that row 40 exists to be tapped.
		shadowOf(rows).getOnScrollListener().onScroll(rows, 30, 10, 40);
		listed(root);
		Activity explanations = tap(root, 40);
		assertTrue(explanations instanceof PostCategory);
		assertEquals(100, explanations.getIntent().getIntExtra("onId", 0));
		assertEquals("On the first hadith;On the second hadith;", CategoryListTest.titles(listed(explanations)));
		// Opening the sub-category stores it with category 1 as parent.
		assertEquals(1, count("select * from tbl_category where id=100 and parent=1"));
	}

	@Test
	public void replyThatIsNotJsonFallsBackToTheLocalList() throws Exception {
		// 600 is no category on the server, whose reply is then the plain-text Not found, so the
		// titles shown come from the local database.
		CategoryListTest.addCategory(app, 600, 2);
		assertEquals("Post 1;Post 2;", CategoryListTest.titles(listed(CategoryListTest.open(600))));
	}

	AlertDialog retryDialog(Activity list) throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Both the timeout and the failure cases show this dialog with the wantToTry message.
		assertEquals(app.getString(R.string.wantToTry), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** Holds the server's port and answers nothing, so that requests wait for their timeout. */
	void silent(int timeout) throws Exception {
		server.stop();
		// Requests read the timeout from the SETTING preferences, in milliseconds here.
		app.getSharedPreferences("SETTING", 0).edit().putInt("timeout", timeout).commit();
		URL url = new URL(app.getString(R.string.serverUrl));
		silent = new ServerSocket();
		// Lets the bind succeed right after the server let go of the same port.
		silent.setReuseAddress(true);
		// The socket never accepts, so a request gets no reply and waits for its timeout.
		silent.bind(new InetSocketAddress(url.getHost(), url.getPort()));
	}

	/** Lets the request that got no answer end, then brings the server back. */
	void answer(final AsyncTask<?, ?, ?> late) throws Exception {
		// Closing the socket ends the waiting request at once, so the task can finish before the
		// server returns.
		silent.close();
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return late.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		// Removes the short timeout so later requests use the default again.
		app.getSharedPreferences("SETTING", 0).edit().remove("timeout").commit();
		server = new ContentServer(app.getString(R.string.serverUrl));
	}

	@Test
	public void requestsThatTimeOutAskToRetryAndTheRetryLoads() throws Exception {
		// With a 500 ms timeout the category request fails and the dialog appears.
		silent(500);
		PostCategory list = (PostCategory) CategoryListTest.open(100);
		AlertDialog dialog = retryDialog(list);
		// The failed task is let finish before the retry, so the tap starts a fresh request to the
		// server restarted here.
		answer(list.asyncTask);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("On the first hadith;On the second hadith;", CategoryListTest.titles(listed(list)));

		silent(500);
		showContent post = post(5);
		dialog = retryDialog(post);
		answer(post.asyncTask);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(page(shown(post)).contains("hadith 4"));
	}

	@Test
	public void timeoutOfAnEarlierPageLeavesTheNextRequestAlone() throws Exception {
		// The first page is loaded with a 3000 ms timeout.
		app.getSharedPreferences("SETTING", 0).edit().putInt("timeout", 3000).commit();
		PostCategory list = (PostCategory) CategoryListTest.open(1);
		ListView rows = listed(list);
		// The next request is held with a 60000 ms timeout.
		silent(60000);
		shadowOf(rows).getOnScrollListener().onScroll(rows, 30, 10, 40);
		// 3500 ms is past the 3000 ms of the first request but well short of 60000, so only a
		// timer left from the first page could cancel the task.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.asyncTask.isCancelled());
		answer(list.asyncTask);
	}

	@Test
	public void failedReplyWithNoLocalListAsksToRetry() throws Exception {
		// Without the stored post 100 there is no local list to fall back on.
		db.delete("tbl_posts", "id=100", null);
		server.stop();
		Activity list = CategoryListTest.open(100);
		AlertDialog dialog = retryDialog(list);
		server = new ContentServer(app.getString(R.string.serverUrl));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("On the first hadith;On the second hadith;", CategoryListTest.titles(listed(list)));

		server.stop();
		// Cleared so the @After method does not stop it twice.
		server = null;
		// Removes the rows the first half stored, so the second opening finds no local list again.
		db.delete("tbl_posts", "id=100 or onlineId=100", null);
		list = CategoryListTest.open(100);
		retryDialog(list).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the click's queued work, so that the activity has been asked to finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void onlinePostIsStoredWithItsFilesAndShown() throws Exception {
		showContent post = shown(post(2));
		// The server swaps its files marker in the content for its own file address, which the
		// shown page keeps.
		assertTrue(page(post).contains("/files/hadith.png"));
		// The post is stored with its content and a visit time.
		assertEquals(1, count("select * from tbl_posts where id=2 and lastVisited>0 and content like '%hadith.png%'"));
		// Both files of post 2 are stored as rows.
		assertEquals(2, count("select * from tbl_post_file where postId=2"));
	}

	@Test
	public void cachedPostIsNotAskedForAgain() throws Exception {
		ContentValues values = new ContentValues();
		// A visit time of now keeps the stored copy in use without asking the server.
		values.put("lastVisited", System.currentTimeMillis());
		values.put("content", "<p>kept</p>");
		db.update("tbl_posts", values, "id=3", null);
		assertTrue(page(shown(post(3))).contains("<p>kept</p>"));
		// One millisecond past contentCacheTime, the stored copy is old and the server's content
		// replaces it.
		values.put("lastVisited", System.currentTimeMillis() - app.getResources().getInteger(R.integer.contentCacheTime) - 1);
		db.update("tbl_posts", values, "id=3", null);
		assertFalse(page(shown(post(3))).contains("<p>kept</p>"));
	}

	@Test
	public void postNeitherStoredNorReachableLoadsOnceTheNetworkIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// No active network: post 10 has no local copy, so only the message is shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		showContent post = post(10);
		TextView message = (TextView) post.findViewById(R.id.postMessage);
		assertEquals(app.getString(R.string.toSeeNeedNet), message.getText().toString());
		assertEquals(View.VISIBLE, message.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(up);
		// Restores the network and sends the Wi-Fi broadcast that makes the waiting post load.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		assertTrue(page(shown(post)).contains("hadith 9"));
		// The post read online is stored under its online id.
		assertEquals(1, count("select * from tbl_posts where onlineId=10"));
	}
}
