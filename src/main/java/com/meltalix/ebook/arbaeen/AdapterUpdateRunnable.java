/*
 * Runs showContent.updateAdapter on the held activity, which rebuilds the shown post's file list
 * from the database.
 */
package com.meltalix.ebook.arbaeen;

class AdapterUpdateRunnable implements Runnable
{
    final showContent activity;

    AdapterUpdateRunnable(showContent activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateAdapter();
    }
}
