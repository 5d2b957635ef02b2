/*
 * Drives downloads from the files tab of post 2 while a local ContentServer runs; it is started
 * before each test and stopped after. Each test reads the tab through row and state, which rebuild
 * a row from the list's adapter after the main looper idles. It taps that row, then waits in until
 * for download row 1 in the database to reach a status with no task left running. The bytes saved
 * at file() are then compared with the wav file the server sends, either whole or from the byte a
 * resumed download asks for.
 */
package com.meltalix.ebook.arbaeen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalix.ebook.stubs.ContentServer;
import com.meltalix.ebook.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The files tab of a post read from the content server stand-in: downloads of its files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Read once when the class loads, relative to the working directory of the test run; every
	 * finished download must match these bytes.
	 */
	static final byte[] WAV = read(new File("stubs/files/hadith-1.wav"));
	android.app.Application app = RuntimeEnvironment.getApplication();
	ContentServer server;
	SQLiteDatabase db;
	showContent post;

	/**
	 * Turns any read failure into an AssertionError, so the static field above and the tests can
	 * use it without a throws clause.
	 */
	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Before
	public void openPost() throws Exception {
		// Started first, so the post opened next can be read from it.
		server = new ContentServer(app.getString(R.string.serverUrl));
		db = new DbHelper(app).open();
		post = OnlineTest.shown(OnlineTest.post(2));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Row i of the files tab, as shown now. */
	View row(int i) {
		// Idling first lets work posted to the main thread, such as a status change, reach the
		// adapter before the row is built.
		shadowOf(Looper.getMainLooper()).idle();
		// The pager may also hold a files page of an earlier layout of the tabs, which shows nothing.
		ViewGroup pager = (ViewGroup) post.findViewById(R.id.pager);
		// The loop has no end test: if no page holds a list with an adapter, getChildAt runs past
		// the last page and the call fails.
		for (int page = 0;; page++) {
			ListView files = (ListView) pager.getChildAt(page).findViewById(R.id.post_files);
			// Pages whose list is missing or has no adapter yet are skipped.
			if (files != null && files.getAdapter() != null)
				return files.getAdapter().getView(i, null, files);
		}
	}

	String state(int i) {
		return ((TextView) row(i).findViewById(R.id.fileState)).getText().toString();
	}

	void until(final int status) throws Exception {
		Host.until(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold, so a status written while the task is still listed does not end
				// the wait.
				return DownloadTask.getDlStatus(1, db) == status && DownloadTask.running.isEmpty();
			}
		});
	}

	File file() {
		return new File(app.getExternalFilesDir(null), "2-hadith-1.wav");
	}

	@Test
	public void downloadRunsToTheEndAndItsNotificationOpensThePost() throws Exception {
		assertEquals("Tap to download (93 KB)", state(0));
		row(0).performClick();
		until(DownloadManager.STATUS_SUCCESSFUL);
		assertArrayEquals(WAV, read(file()));
		assertEquals(app.getString(R.string.dl_done), state(0));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.fileRemove).getVisibility());

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(manager).getNotification(1);
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		// The notification's intent names the post through ofId, and opening the post from it must
		// cancel the notification.
		assertEquals(2, open.getIntExtra("ofId", 0));
		OnlineTest.shown((showContent) org.robolectric.Robolectric.buildActivity(showContent.class, open).setup().get());
		assertEquals(0, shadowOf(manager).size());

		row(0).performClick();
		// Tapping a finished file starts a chooser whose wrapped intent views the saved file.
		Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file().getPath(), view.getData().getPath());
	}

	@Test
	public void tappingARunningDownloadPausesIt() throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are queued here instead of run, so the second tap lands before the download has
		// read anything.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				held.add(command);
			}
		});
		row(0).performClick();
		// The row already shows the download as running, although its task has not run.
		assertTrue(state(0).startsWith("Downloading"));
		row(0).performClick();
		// Only now does the held task run, after the pause was asked for, and it must end as
		// paused.
		held.get(0).run();
		until(DownloadManager.STATUS_PAUSED);
		assertTrue(state(0).startsWith("Paused"));
	}

	@Test
	public void downloadLeftRunningIsPausedAndResumesFromTheBytesItHad() throws Exception {
		// Writes 1000 zero bytes as the part already fetched; the row inserted below records them
		// as downloaded, with the status still running.
		byte[] had = new byte[1000];
		FileOutputStream out = new FileOutputStream(file());
		out.write(had);
		out.close();
		ContentValues values = new ContentValues();
		values.put("postId", 2);
		values.put("url", app.getString(R.string.serverUrl) + "files/hadith-1.wav");
		values.put("fileDir", file().getPath());
		values.put("totalSize", WAV.length);
		values.put("downloaded", had.length);
		values.put("status", DownloadManager.STATUS_RUNNING);
		db.insert("tbl_downloads", null, values);
		// The post is opened again so that it reads the inserted row.
		post = OnlineTest.shown(OnlineTest.post(2));
		// A row left running is shown as paused, with the share that 1000 bytes make of
		// WAV.length.
		assertEquals("Paused at 1%", state(0));

		row(0).performClick();
		until(DownloadManager.STATUS_SUCCESSFUL);
		byte[] got = read(file());
		// The first 1000 bytes stay zeros and the rest match the wav from byte 1000 on, which
		// holds only if the resumed request asked for a range starting there.
		assertArrayEquals(had, Arrays.copyOf(got, had.length));
		assertArrayEquals(Arrays.copyOfRange(WAV, had.length, WAV.length), Arrays.copyOfRange(got, had.length, got.length));
	}

	@Test
	public void removingADownloadDeletesItsFileAndRow() throws Exception {
		row(0).performClick();
		until(DownloadManager.STATUS_SUCCESSFUL);
		row(0).findViewById(R.id.fileRemove).performClick();
		assertFalse(file().exists());
		// 0 here means no download row 1 is left.
		assertEquals(0, DownloadTask.getDlStatus(1, db));
		assertEquals("Tap to download (93 KB)", state(0));
	}

	@Test
	public void downloadFailsWhenTheServerIsGone() throws Exception {
		// Kept so the test can check that the failed download closes the cursor the files list was
		// showing.
		Cursor shown = post.fileCursor;
		server.stop();
		row(0).performClick();
		until(DownloadManager.STATUS_FAILED);
		assertEquals(app.getString(R.string.dl_failed), state(0));
		assertTrue(shown.isClosed());
		// A new server, so the stop in the @After method has one running.
		server = new ContentServer(app.getString(R.string.serverUrl));
	}
}
