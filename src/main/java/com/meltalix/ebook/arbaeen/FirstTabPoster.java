/*
 * When run, it posts a FirstTabRunnable through a new Handler on the current thread's looper. The
 * listener field exists only so SecondTabTask can reach the activity.
 */
package com.meltalix.ebook.arbaeen;

import android.os.Handler;
import android.support.v4.view.ViewPager;

class FirstTabPoster implements Runnable
{
    final FaveCheckedListener listener;
    private final ViewPager pager;

    FirstTabPoster(FaveCheckedListener listener, ViewPager pager) {
        this.listener = listener;
        this.pager = pager;
    }

    @Override
    public void run() {
        new Handler().post(new FirstTabRunnable(this, this.pager));
    }
}
