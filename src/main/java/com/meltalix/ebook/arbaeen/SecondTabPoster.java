/*
 * SecondTabTask runs this on the UI thread. It posts a SecondTabRunnable through a new Handler, so
 * the page switch runs in a later message.
 */
package com.meltalix.ebook.arbaeen;

import android.os.Handler;
import android.support.v4.view.ViewPager;

class SecondTabPoster implements Runnable
{
    final SecondTabTask task;
    private final ViewPager pager;

    SecondTabPoster(SecondTabTask task, ViewPager pager) {
        this.task = task;
        this.pager = pager;
    }

    @Override
    public void run() {
        new Handler().post(new SecondTabRunnable(this, this.pager));
    }
}
