/*
 * Rebuilds the toolbar for the current prefix and mode each time populateRangePage runs, showing
 * one letter button per prefix character when they fit within maxChars and a single dot-dot-dot
 * button otherwise. The caller sets the public prefix and mode fields first, and the click
 * listeners read mode when clicked, so they act on the mode current at click time.
 */
package net.almelio.winterplay.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.almelio.winterplay.PlaybackHost;
import net.almelio.winterplay.R;
import net.almelio.winterplay.analytics.AnalyticsApplication;

/* Encapsulates the toolbar behavior. */
public final class Toolbar {
  final PlaybackHost host;
  final AnalyticsApplication analytics;

  public final ImageButton homeButton;
  public final LinearLayout pathLayout;
  public final Button dotDotDotButton;
  public final ImageButton artistsButton;
  public final ImageButton backspaceButton;

  // current range prefix and page mode
  public String prefix;
  /**
   * Modes 1 and 3 show the artists button; mode 0 with an empty or null prefix disables backspace.
   */
  public int mode;

  private final Context context;
  /**
   * Counts the buttons placed before the letters, which is 1 when the artists button shows and 0
   * otherwise.
   */
  private int leadingCount;
  private int maxChars;

  public Toolbar(PlaybackHost host, AnalyticsApplication analytics, Context context,
                 View rootView, int maxChars) {
    this.host = host;
    this.analytics = analytics;
    this.context = context;
    this.maxChars = maxChars;

    homeButton = (ImageButton) rootView.findViewById(R.id.toolbar_home_button);
    pathLayout = (LinearLayout) rootView.findViewById(R.id.toolbar_path);
    dotDotDotButton = (Button) rootView.findViewById(R.id.toolbar_dotdotdot);
    artistsButton = (ImageButton) rootView.findViewById(R.id.toolbar_albums);
    backspaceButton = (ImageButton) rootView.findViewById(R.id.backspace_button);
  }

  public void populateRangePage() {
    // first determine leading chars
    leadingCount = 0;
    if (mode == 3 || mode == 1) {
      artistsButton.setVisibility(View.VISIBLE);
      leadingCount++;
    } else {
      artistsButton.setVisibility(View.GONE);
    }

    if (prefix == null) {
      // With no prefix the existing letter buttons are left in place and only the button states
      // below are updated.
      Log.w(".Toolbar", "populateRangePage called before mPrefix set");
    } else {
      pathLayout.removeAllViews();
      // For example with maxChars 8 and the artists button shown, a five-letter prefix gives 1 + 2
      // + 5 = 8 and still fits, while a six-letter prefix gives 9 and collapses into the
      // dot-dot-dot button.
      if ((leadingCount + 2 + prefix.length()) > maxChars) {
        pathLayout.setVisibility(View.GONE);
        dotDotDotButton.setVisibility(View.VISIBLE);
      } else {
        pathLayout.setVisibility(View.VISIBLE);
        dotDotDotButton.setVisibility(View.GONE);
        RangeButtonFactory factory = new RangeButtonFactory(context);
        for (int i = 0; i < prefix.length(); ++i) {
          ImageButton rangeButton = factory.createElement(prefix, i);
          // Each button is tagged with the prefix up to and including its letter, so for abc the
          // buttons open a, ab and abc.
          rangeButton.setTag(R.id.tag_range_element_prefix, prefix.substring(0, i + 1));
          rangeButton.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  analytics.addTrackedName("Toolbar Letter");
                  String prefix = (String) v.getTag(R.id.tag_range_element_prefix);
                  host.openPrefix(prefix);
                }
              });
          pathLayout.addView(rangeButton);
        }
      }
    }

    // backspace is disabled on the first page when there is no prefix
    boolean backspaceSafety = mode == 0 && (prefix == null || prefix.length() == 0);
    backspaceButton.setEnabled(!backspaceSafety);

    dotDotDotButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.addTrackedName("DotDotDot");
        // Modes 1 and 2 ask the host for setPage(1) and mode 3 for setPage(2); other modes ignore
        // the click.
        if (mode == 1 || mode == 2) {
          host.setPage(1);
        } else if (mode == 3) {
          host.setPage(2);
        }
      }
    });

    artistsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        analytics.addTrackedName("Albums");
        if (mode == 3) {
          host.setPage(1);
        }
      }
    });
  }

  /**
   * Leaves the home and letter buttons alone, and enabling here overrides the backspace check
   * until populateRangePage runs again.
   */
  public void setButtonsEnabled(boolean enabled) {
    backspaceButton.setEnabled(enabled);
    dotDotDotButton.setEnabled(enabled);
    artistsButton.setEnabled(enabled);
  }
}
