/*
 * Inflates one image button per prefix position and fills it asynchronously through Picasso with
 * the drawable TokenUtils picks for that path and position.
 */
package net.almelio.winterplay.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;

import net.almelio.winterplay.R;
import net.almelio.winterplay.utils.TokenUtils;

/**
 * Creates the image buttons that make up a range path.
 */
public final class RangeButtonFactory {
  private final Context context;
  private final LayoutInflater inflater;

  public RangeButtonFactory(Context context) {
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public ImageButton createElement(String path, int position) {
    // Inflated without a parent, so the caller attaches it, as Toolbar does through
    // pathLayout.addView.
    ImageButton element = (ImageButton) inflater.inflate(R.layout.range_path_element, null);
    int loadId = TokenUtils.getRangeDrawable(path, position);
    Picasso.with(context).load(loadId).into(element, null);
    return element;
  }
}
