/*
 * Supplies album rows to a list view. The albums are copied into a private list and sorted once by
 * AlbumNameComparator at construction, and that order fixes which album each position shows.
 * getView inflates album_selector rows and caches their title and thumbnail views in a ViewHolder
 * kept under a view tag, so recycled rows skip the lookups. Each row gets the shared click
 * listener and carries its Album under tag_album, so the listener can tell which album was
 * clicked. Observers are ignored because nothing in the adapter changes the list after
 * construction.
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
import net.almelio.winterplay.utils.AlbumNameComparator;

/**
 * Adapter for showing an Album.
 */
public final class AlbumAdapter implements ListAdapter {

  private final List<Album> albums;
  private final LayoutInflater inflater;
  private final Context context;
  private final int layoutId;
  private final View.OnClickListener clickListener;

  public AlbumAdapter(Context context, Collection<Album> albums,
      View.OnClickListener clickListener) {
    this.context = context;
    this.layoutId = R.layout.album_selector;
    this.clickListener = clickListener;
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Copying first leaves the caller's collection unsorted and untouched.
    final ArrayList<Album> tempAlbums = new ArrayList<Album>(albums);
    Collections.sort(tempAlbums, new AlbumNameComparator());
    this.albums = tempAlbums;
  }

  // ListAdapter implementations.

  @Override public boolean areAllItemsEnabled() {
    // Every item reports disabled; row clicks instead reach the listener that getView attaches to
    // each row view.
    return false;
  }

  @Override public boolean isEnabled(int position) {
    return false;
  }

  @Override public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  @Override public int getCount() {
    return albums.size();
  }

  @Override public Object getItem(int position) {
    // A position past the end returns null instead of throwing; a negative position is not checked
    // and would throw from get.
    return position < albums.size() ? albums.get(position) : null;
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
      // The holder is made once per newly inflated view and is found again by tag whenever the
      // list reuses that view.
      convertView = inflater.inflate(layoutId, null);
      convertView.setTag(R.id.tag_viewholder, new ViewHolder(convertView));
    }

    viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);

    Album album = albums.get(position);
    String title = album.title;
    Uri thumbnailUri = album.artworkUri;

    // The null checks let a layout without a title view still bind.
    if (viewHolder.titleView != null && title != null) {
      viewHolder.titleView.setText(title);
    }

    if (viewHolder.thumbnailView != null) {
      // Picasso loads the artwork asynchronously into the thumbnail and shows the cd drawable
      // until it arrives.
      Picasso.with(context).load(thumbnailUri).placeholder(R.drawable.cd).into(viewHolder.thumbnailView, null);
    }

    convertView.setOnClickListener(clickListener);
    // The tag is set again on every bind, so a recycled view always points at the album it now
    // shows.
    convertView.setTag(R.id.tag_album, album);

    return convertView;
  }

  @Override public int getItemViewType(int position) {
    return 0;
  }

  @Override public int getViewTypeCount() {
    return 1;
  }

  @Override public boolean isEmpty() {
    return albums.isEmpty();
  }

  private final class ViewHolder {

    TextView titleView;
    ImageView thumbnailView;

    public ViewHolder(View baseView) {
      titleView = (TextView) baseView.findViewById(R.id.title);
      thumbnailView = (ImageView) baseView.findViewById(R.id.thumbnail);
    }
  }
}
