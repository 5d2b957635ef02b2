/*
 * Timer task that FirstTabRunnable fires one second later on the timer's thread. It reaches the
 * activity through firstTab.poster.listener and hands a SecondTabPoster to runOnUiThread. Any
 * exception is logged rather than allowed to end the timer thread.
 */
package com.meltalix.ebook.arbaeen;

import android.support.v4.view.ViewPager;

import java.util.TimerTask;

// Runs the switch to the second page on the activity's UI thread.
class SecondTabTask extends TimerTask
{
    final FirstTabRunnable firstTab;
    private final ViewPager pager;

    SecondTabTask(FirstTabRunnable firstTab, ViewPager pager) {
        this.firstTab = firstTab;
        this.pager = pager;
    }

    @Override
    public void run() {
        try {
            this.firstTab.poster.listener.activity.runOnUiThread(new SecondTabPoster(this, this.pager));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
