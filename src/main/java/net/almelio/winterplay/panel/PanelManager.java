package net.almelio.winterplay.panel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import net.almelio.winterplay.PlaybackHost;
import net.almelio.winterplay.R;

/***
 * Manager to switch between panels and set/get arguments for the panels
 */
public final class PanelManager {

    /** key of the current panel */
    public String currentPanelKey;

    /** Copy of the arguments (artist, album, track) the current panel was switched to with */
    public Bundle panelArguments;

    /** The current active panel object */
    public Panel currentPanel;

    /** Panel to select by range */
    private final Panel rangePanel;

    /** Panel to select album */
    private final Panel albumPanel;

    /** Panel to play music */
    private final PlayerPanel playerPanel;

    /**
     * All three panels are created up front, each from its own child of panelRoot. No panel is
     * current until the first switchToPanel.
     */
    public PanelManager (final Context context, final PlaybackHost host, final View panelRoot) {
        this.currentPanelKey = null;
        this.currentPanel = null;
        this.rangePanel = new RangePanel (context, host, panelRoot.findViewById (R.id.panel_range));
        this.albumPanel = new AlbumSelectionPanel (context, host, panelRoot.findViewById (R.id.panel_album));
        this.playerPanel = new PlayerPanel (context, host, panelRoot.findViewById (R.id.panel_player));
    }

    /**
     * Switch to panel with the given key
     * @param panelKey key of the panel to switch to
     * @param newArguments arguments, may be null for some panels
     */
    public final void switchToPanel (final String panelKey, final Bundle newArguments) {
        // panelKey must not be null. Switching to the current key only resumes the panel:
        // visibility is untouched and panelArguments keeps the earlier copy.
        if (panelKey.equals (this.currentPanelKey)) {
            // same panel: just resume it with the new arguments
            this.currentPanel.onResume (newArguments);
        } else {
            final Panel newPanel;
            switch (panelKey) {
                case "range_panel":
                    newPanel = this.rangePanel;
                    break;
                case "album_selection_panel":
                    newPanel = this.albumPanel;
                    break;
                case "player_panel":
                    newPanel = this.playerPanel;
                    break;
                // An unknown key returns before any state changes, so the old panel stays visible
                // and current.
                default:
                    android.util.Log.e ("PanelManager", "unexpected key in switchToPanel:" + panelKey);
                    return;
            }

            // hide the old panel
            if (this.currentPanel != null) {
                // INVISIBLE keeps the old panel's layout space, unlike GONE.
                this.currentPanel.setVisibility (View.INVISIBLE);
            }

            // get the new panel
            this.currentPanelKey = panelKey;
            if (newArguments != null) {
                // Stores a copy of the mapping, so later puts on the caller's bundle do not change
                // panelArguments.
                this.panelArguments = new Bundle (newArguments);
            } else {
                this.panelArguments = null;
            }
            this.currentPanel = newPanel;

            // resume and show the new panel
            this.currentPanel.onResume (newArguments);
            // The panel is resumed just above, before it is made visible, so it appears with its
            // new content already set.
            this.currentPanel.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Called when the host activity is destroyed; the player panel stops receiving broadcasts.
     */
    public final void release () {
        this.playerPanel.release ();
    }

}
