/*
 * Checkbox listener that saves the shown post's favourite flag. It reopens the activity's database
 * if it is closed, then sets faved to 1 or 0 and favedTime to the current milliseconds on the
 * tbl_posts row whose id equals the activity's offlineId.
 */
package com.meltalix.ebook.arbaeen;

import android.content.ContentValues;
import android.widget.CompoundButton;

// Stores the favourite state of the shown post.
class FaveCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    final showContent activity;

    FaveCheckedListener(showContent activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean check) {
        if (!this.activity.db.isOpen()) {
            this.activity.db = this.activity.dbh.open();
        }
        final int i = check ? 1 : 0;
        final ContentValues values = new ContentValues();
        values.put("faved", i);
        values.put("favedTime", System.currentTimeMillis());
        this.activity.db.update("tbl_posts", values, "id=" + this.activity.offlineId, null);
    }
}
