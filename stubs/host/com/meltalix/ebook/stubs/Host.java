// Stand-in for the Android device that hosts the app: Robolectric runs it here. It starts the
// content server stand-in, launches the app's launcher activity, opens the screen it starts, as a
// device would, and prints what that first screen shows.
package com.meltalix.ebook.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalix.ebook.arbaeen.PostItem;
import com.meltalix.ebook.arbaeen.R;
import com.meltalix.ebook.arbaeen.Start;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Host {
	@Test
	public void run() throws Exception {
		ContentServer server = new ContentServer(RuntimeEnvironment.getApplication().getString(R.string.serverUrl));
		try {
			final Activity list = openNext(Robolectric.buildActivity(Start.class).setup().get());
			final ListView rows = (ListView) list.findViewById(R.id.listView);
			until(new Callable<Boolean>() {
				public Boolean call() {
					return rows.getAdapter() != null || list.findViewById(R.id.message).isShown();
				}
			});
			System.out.println(((TextView) list.findViewById(R.id.categoryTitle)).getText());
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++)
				System.out.println("  " + ((PostItem) rows.getAdapter().getItem(i)).title);
			if (list.findViewById(R.id.message).isShown())
				System.out.println("  " + ((TextView) list.findViewById(R.id.message)).getText());
		} finally {
			server.stop();
		}
	}

	/** Opens the activity that the given one started last, as the device would. */
	public static Activity openNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<?> type = Class.forName(next.getComponent().getClassName());
		return (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
