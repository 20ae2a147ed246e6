/*
 * Receives the result of a tag lookup for one item and shows it: the activity's track-info fields
 * are filled from the tags and the item, and then the info dialog opens.
 */
package com.dev.app.nabil.cha3il;

@SuppressWarnings("NestedAnonymousClass")
final class TrackInfoResultListener implements TrackInfoListener {

    final Audio484724 activity;
    final AudioItem item;

    TrackInfoResultListener(final Audio484724 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null track_info blanks artist, album and year instead of keeping earlier values. Title and
     * description always come from the item, and the shoutcast field is cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        // The same sequence as ShowTrackInfoRunnable: dialog 3 is removed, the fields change, then
        // dialog 2 is shown.
        activity.removeDialog(3);

        // The finished lookup is no longer pending.
        activity.pendingTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;

        if (track_info != null) {
            activity.trackInfoArtist = track_info.artist;
            activity.trackInfoAlbum = track_info.album;
            activity.trackInfoYear = track_info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Each result starts scrolled to the top.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
