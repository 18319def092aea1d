/*
 * Binds a Playlist to RecyclerView rows and reports taps and context-menu creation to listeners by
 * adapter position. The highlighted row is worked out on every bind from the playlist's current
 * index and its state field, which AudioService keeps in step. After a state or track change the
 * screen therefore calls setPlaylist, even with the same object, for the rows to redraw. Rows come
 * from the layout resource given to the constructor, and either text view may be absent from it.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: the title in android.R.id.text1 and the description in
 * android.R.id.text2. The row of the track the service is playing or has paused is activated and
 * its title bold.
 *
 * A long press opens the row's context menu. It is shown from a view inside the activity, so the
 * selected items reach the activity's onContextItemSelected without registerForContextMenu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row; it may lack text1 or text2, which binding tolerates.
	 */
	private final int rowLayoutRes;
	/**
	 * May be null; the list then shows no rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Shows another playlist, or the same one after its items or state changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the highlight can move to any of them.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at position, null without a playlist or out of range.
	 */
	public Object getItem(int position) {
		// Returns Object, so callers cast it to AudioItem.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// A null item leaves the row with empty texts instead of failing.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;
		if (holder.titleView != null) {
			holder.titleView.setText(title);
		}
		if (holder.descriptionView != null) {
			holder.descriptionView.setText(description);
			// An empty or null description hides its view so the title alone fills the row.
			holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		}
		boolean playing = isPlayingRow(position);
		// Set on every bind because holders are reused: a recycled row must drop the highlight of
		// the row it showed before.
		holder.itemView.setActivated(playing);
		if (holder.titleView != null) {
			holder.titleView.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * The current track counts while it plays or is paused, not while stopped or preparing.
	 */
	private boolean isPlayingRow(int position) {
		// Example: current index 4 with state Playing highlights only row 4; with state Stopped or
		// Preparing no row is highlighted.
		if (playlist == null || !playlist.isCurrentIndex(position)) {
			return false;
		}
		return playlist.state == AudioService.State.Playing || playlist.state == AudioService.State.Paused;
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(android.R.id.text1);
			descriptionView = (TextView) itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
			// Makes the row long-clickable; the long click then shows this context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// The position is read at click time, so it reflects moves made since binding.
				clickListener.onTrackClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// NO_POSITION means the row is no longer in the adapter, so no menu items are added.
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}
}
