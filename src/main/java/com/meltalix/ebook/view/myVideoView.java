package com.meltalix.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** A video view that plays a file or address and stops on demand. */
public class myVideoView extends VideoView {
	public myVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(String path) {
		setVideoPath(path);
	}

	public void stop() {
		// stopPlayback releases the player, so setDataSource is needed again before the next play.
		stopPlayback();
	}
}
