/*
 * Supplies artist rows to a list view. The artists are copied into a private list and sorted once
 * by ArtistNameComparator at construction, and that order fixes which artist each position shows.
 * getView inflates artist_selector rows and caches their title, subtitle and thumbnail views in a
 * ViewHolder kept under a view tag. The album count decides the subtitle and the placeholder
 * image. Each row gets the shared click listener and carries its Artist under tag_artist, so the
 * listener can tell which artist was clicked. Observers are ignored because nothing in the adapter
 * changes the list after construction.
 */
package net.almelio.winterplay.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.almelio.winterplay.R;
import net.almelio.winterplay.utils.ArtistNameComparator;

/**
 * Adapter for showing an Artist.
 */
public final class ArtistAdapter implements ListAdapter {

  private final List<Artist> artists;
  private final LayoutInflater inflater;
  private final Context context;
  private final int layoutId;
  private final View.OnClickListener clickListener;

  public ArtistAdapter(Context context, Collection<Artist> artists,
      View.OnClickListener clickListener) {
    this.context = context;
    this.layoutId = R.layout.artist_selector;
    this.clickListener = clickListener;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Copying first leaves the caller's collection unsorted and untouched.
    final ArrayList<Artist> tempArtists = new ArrayList<Artist>(artists);
    Collections.sort(tempArtists, new ArtistNameComparator());
    this.artists = tempArtists;
  }

  // ListAdapter implementations.

  @Override public boolean areAllItemsEnabled() {
    return false;
  }

  /**
   * Every item reports disabled; row clicks instead reach the listener that getView attaches to
   * each row view.
   */
  @Override public boolean isEnabled(int position) {
    return false;
  }

  @Override public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  @Override public int getCount() {
    return artists.size();
  }

  @Override public Object getItem(int position) {
    // A position past the end returns null instead of throwing; a negative position is not
    // checked.
    return position < artists.size() ? artists.get(position) : null;
  }

  @Override public long getItemId(int position) {
    // All items share id 0, which fits hasStableIds returning false.
    return 0;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;

    if (convertView == null) {
      // The holder is made once per newly inflated view and is read back by tag whenever the view
      // is reused.
      convertView = inflater.inflate(layoutId, null);
      convertView.setTag(R.id.tag_viewholder, new ViewHolder(convertView));
    }
    viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);

    Artist artist = artists.get(position);
    String title = artist.name;
    Uri thumbnailUri = artist.artworkUri;

    // Show album title iff there's one album
    String subtitle = null;
    int defaultResId = R.drawable.cd_pile;
    // For example, an artist with one album shows that album's title and the cd placeholder, while
    // an artist with three albums, or none, shows no subtitle and the cd_pile placeholder.
    if (artist.albums.size() == 1) {
      subtitle = artist.albums.values().iterator().next().title;
      defaultResId = R.drawable.cd;
    }

    if (viewHolder.titleView != null && title != null) {
      viewHolder.titleView.setText(title);
    }

    if (viewHolder.subtitleView != null) {
      // The subtitle is set even when it is null, which clears text left by a recycled row.
      viewHolder.subtitleView.setText(subtitle);
    }

    if (viewHolder.thumbnailView != null) {
      // Picasso loads the artist artwork asynchronously and shows the placeholder chosen above
      // until it arrives.
      Picasso.with(context).load(thumbnailUri).placeholder(defaultResId).into(viewHolder.thumbnailView, null);
    }

    convertView.setOnClickListener(clickListener);
    // The tag is set again on every bind, so a recycled view always points at the artist it now
    // shows.
    convertView.setTag(R.id.tag_artist, artist);

    return convertView;
  }

  @Override public int getItemViewType(int position) {
    return 0;
  }

  @Override public int getViewTypeCount() {
    return 1;
  }

  @Override public boolean isEmpty() {
    return artists.isEmpty();
  }

  private final class ViewHolder {

    final TextView titleView;
    final TextView subtitleView;
    final ImageView thumbnailView;

    public ViewHolder(View baseView) {
      titleView = (TextView) baseView.findViewById(R.id.title);
      subtitleView = (TextView) baseView.findViewById(R.id.subtitle);
      thumbnailView = (ImageView) baseView.findViewById(R.id.thumbnail);
    }
  }
}
