/*
 * Fills the activity's track-info fields from an item alone, without any tag lookup, and then
 * opens the info dialog.
 */
package com.dev.app.nabil.cha3il;

@SuppressWarnings({"NestedAnonymousClass", "MethodCanBeVariableArityMethod"})
final class ShowTrackInfoRunnable implements Runnable {

    final Audio484724 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio484724 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // Only title and description are filled, from the item, and the other fields are cleared.
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same sequence
        // TrackInfoResultListener follows.
        activity.removeDialog(3);

        // Nothing is left pending once the info is shown.
        activity.pendingTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Each display starts scrolled to the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
