/*
 * getDrawable returns an empty UrlDrawable at once and starts a separate ImageTask on the thread
 * pool for each image source. The task fetches and decodes the image off the main thread. Then, on
 * the main thread, it sizes the placeholder, puts the image inside it and sets the TextView's text
 * again.
 */
package com.meltalix.ebook.arbaeen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Gives Html.fromHtml a placeholder for each <img> and loads the image from its address in the
 * background; once loaded it takes the placeholder's place and the text view is laid out again.
 */
public class URLImageParser implements Html.ImageGetter {
	final TextView container;
	final Context context;

	public URLImageParser(TextView container, Context context) {
		this.container = container;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		// The placeholder starts with zero bounds, so it takes no room in the text until its image
		// arrives.
		UrlDrawable placeholder = new UrlDrawable();
		new ImageTask(placeholder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
		return placeholder;
	}

	static class UrlDrawable extends BitmapDrawable {
		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null)
				drawable.draw(canvas);
		}
	}

	class ImageTask extends AsyncTask<String, Void, Drawable> {
		final UrlDrawable placeholder;

		ImageTask(UrlDrawable placeholder) {
			this.placeholder = placeholder;
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			try {
				InputStream in = new URL(urls[0]).openStream();
				Drawable drawable = Drawable.createFromStream(in, "src");
				in.close();
				return drawable;
			} catch (Exception e) {
				// On any failure the placeholder stays empty and zero-sized.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result == null)
				return;
			result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
			// The image span measures the placeholder's bounds, so they are copied from the loaded
			// image; a 120 by 80 image gives bounds 0,0,120,80.
			placeholder.setBounds(result.getBounds());
			placeholder.drawable = result;
			// Setting the same text again makes the TextView measure and draw anew, and the spans
			// still refer to the same placeholders, which now have their size.
			container.setText(container.getText());
		}
	}
}
