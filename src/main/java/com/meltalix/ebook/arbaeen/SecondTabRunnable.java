/*
 * Last link of the chain that FirstTabPoster starts: FirstTabRunnable shows page 0, SecondTabTask
 * waits a second, SecondTabPoster hops to the UI thread, and this sets page 1.
 */
package com.meltalix.ebook.arbaeen;

import android.support.v4.view.ViewPager;
import android.util.Log;

// Switches the pager to its second page.
class SecondTabRunnable implements Runnable
{
    final SecondTabPoster poster;
    private final ViewPager pager;

    SecondTabRunnable(SecondTabPoster poster, ViewPager pager) {
        this.poster = poster;
        this.pager = pager;
    }

    @Override
    public void run() {
        this.pager.setCurrentItem(1);
        Log.d("bbbb", "bbbbb");
    }
}
