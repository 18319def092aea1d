/*
 * Receives the outcome of a stream info fetch for one item. Parsed info is passed with the item to
 * Audio529157.onTrackProcessed, while errors of the two listed kinds only keep the returned HTML
 * on the activity.
 */
package com.mivorio.dev769632.app969551;

/**
 * Only ERROR_NOT_STATUS_PAGE and ERROR_NOT_READ keep the failing stream on the activity; any
 * other code is ignored.
 */
final class Audio529157_StreamInfoCallback implements TrackInfoFetcher.TrackCallback {
    final Audio529157 activity;
    final AudioItem audioItem;

    Audio529157_StreamInfoCallback(Audio529157 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Closes no dialog and shows nothing; html is stored as given, null included.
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
        Audio529157.onTrackProcessed(this.activity, this.audioItem, trackInfo);
    }
}
