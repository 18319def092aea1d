/*
 * Shows the track info dialog for an item whose tags are not available, filling it from the item's
 * title and description only.
 */
package com.mivorio.dev769632.app969551;

final class Audio529157_TrackInfoFallback
implements Runnable
{
    final Audio529157 activity;
    final AudioItem audioItem;

    Audio529157_TrackInfoFallback(Audio529157 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback without metadata: it fills the same fields as a null-metadata callback and then
        // shows the info dialog.
        this.activity.removeDialog(Audio529157.TRACK_INFO_PROGRESS_DIALOG);
        Audio529157.clearTrackInfoLookup(this.activity);
        // Unlike the tag callback, the info dialog is removed before the fields are set, not just
        // before showDialog; the fields end with the same values either way.
        Audio529157.removeTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio529157.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio529157.TRACK_INFO_DIALOG);
    }
}
