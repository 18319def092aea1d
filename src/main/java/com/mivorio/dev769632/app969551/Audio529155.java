/*
 * Holds the callbacks that end a track-info lookup on the screen. A fetched stream result goes to
 * onTrackProcessed. Read tags, or their absence, fill the activity's trackInfo fields and show
 * TRACK_INFO_DIALOG. A failure closes the progress dialog and shows a toast. Each callback keeps
 * the activity, and where needed the item, it was made for, and it writes the activity's fields
 * and dialogs directly, so it has to run on the main thread.
 */
package com.mivorio.dev769632.app969551;

import android.widget.Toast;

/**
 * Audio529157 under another name. Its track-info callbacks below reach the screen through this
 * class.
 */
public class Audio529155 extends Audio529157 {
    /**
     * Only ERROR_NOT_STATUS_PAGE and ERROR_NOT_READ keep the failing stream on the activity; any
     * other code is ignored.
     */
    static final class StreamInfoCallback implements TrackInfoFetcher.TrackCallback {
        /**
         * The activity and item are fixed at construction, so a late callback still reports
         * against the item it was created for.
         */
        final Audio529155 activity;
        final AudioItem audioItem;

        StreamInfoCallback(Audio529155 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Shows nothing and closes no dialog; it only records html as given, null included.
         */
        @Override
        public final void onError(String html, int errorCode) {
            // Both codes store the HTML the same way, so a later failure replaces the earlier one.
            if (errorCode == TrackInfoFetcher.ERROR_NOT_STATUS_PAGE) {
                this.activity.lastBadHtml = html;
            } else if (errorCode == TrackInfoFetcher.ERROR_NOT_READ) {
                this.activity.lastBadHtml = html;
            }

        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Hands the parsed info on together with the captured item; this callback itself
            // touches no dialog.
            Audio529155.onTrackProcessed(this.activity, this.audioItem, trackInfo);
        }
    }

    /**
     * Called with the tags read for audioItem, or with null when none were read. Title and
     * description always come from the item, never from the tags.
     */
    static final class TagCallback
        implements MetadataCallback
    {
        final Audio529155 activity;
        final AudioItem audioItem;

        TagCallback(Audio529155 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata)
        {
            // The progress dialog is removed before the info dialog is shown. The fields below are
            // filled first so the info dialog is built from this track.
            this.activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            Audio529155.clearTrackInfoLookup(this.activity);
            this.activity.trackInfoTitle = this.audioItem.title;
            // Null metadata blanks artist, album and year so values from an earlier track don't show.
            if (metadata != null)
            {
                this.activity.trackInfoArtist = metadata.artist;
                this.activity.trackInfoAlbum = metadata.album;
                this.activity.trackInfoYear = metadata.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // This path never carries a Shoutcast value, so the field is always cleared.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            Audio529155.resetTrackInfoScroll(this.activity);
            this.activity.showingTrackInfo = true;
            Audio529155.removeTrackInfoDialog(this.activity);
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Does what TagCallback does with null metadata, except that removeTrackInfoDialog is called
     * before the fields are set rather than just before showDialog.
     */
    static final class TrackInfoFallback
    implements Runnable
    {
        final Audio529155 activity;
        final AudioItem audioItem;

        TrackInfoFallback(Audio529155 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            // Fallback without metadata: it fills the same fields as a null-metadata callback and then
            // shows the info dialog.
            this.activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            Audio529155.clearTrackInfoLookup(this.activity);
            Audio529155.removeTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.audioItem.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            Audio529155.resetTrackInfoScroll(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Ends a lookup with a long toast instead of the info dialog. It sets no field, so
     * showingTrackInfo and the earlier trackInfo values stay as they were.
     */
    static final class TrackInfoFailure
        implements Runnable
    {
        final Audio529155 activity;

        TrackInfoFailure(Audio529155 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Closes the progress dialog before the toast.
            this.activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
