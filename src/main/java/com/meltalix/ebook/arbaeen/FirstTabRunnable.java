package com.meltalix.ebook.arbaeen;

import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.Timer;

// Shows the first page, then schedules the switch to the second page a second later.
class FirstTabRunnable implements Runnable
{
    final FirstTabPoster poster;
    private final ViewPager pager;

    FirstTabRunnable(FirstTabPoster poster, ViewPager pager) {
        this.poster = poster;
        this.pager = pager;
    }

    @Override
    public void run() {
        Log.d("bbbb", "bbbbb");
        this.pager.setCurrentItem(0);
        // Timer runs the task on its own background thread, so SecondTabTask must go back to the
        // UI thread.
        new Timer().schedule(new SecondTabTask(this, this.pager), 1000L);
    }
}
