package net.almelio.winterplay.panel;

import android.content.Context;
import android.view.View;

import net.almelio.winterplay.PlaybackHost;

/**
 * Abstract base class for all panels
 */
public abstract class BasePanel implements Panel {

    /** The root view of this panel, showing and hiding the panel is just toggling the visibility of this view */
    final View panelView;

    /** Android context */
    final Context context;

    /** Host of the panels */
    final PlaybackHost host;

    /**
     * Constructor for common members
     */
    BasePanel (final Context context, final PlaybackHost playbackHost, final View panelView) {
        // All three fields are final, so a panel keeps the same context, host and root view for
        // its whole lifetime.
        this.context = context;
        this.host = playbackHost;
        this.panelView = panelView;
    }

    /**
     * Showing or hiding a panel only changes its root view's visibility. No other panel method is
     * called.
     */
    @Override
    public final void setVisibility (final int visibility) {
        this.panelView.setVisibility (visibility);
    }

}
