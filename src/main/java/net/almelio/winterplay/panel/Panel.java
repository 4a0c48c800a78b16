/*
 * Contract PanelManager drives through onResume and setVisibility; goBack and handleEvent return
 * whether the panel consumed the input.
 */
package net.almelio.winterplay.panel;

import android.os.Bundle;
import android.view.View;

public interface Panel {

    boolean goBack ();

    void onButtonPressed (View button);

    boolean handleEvent (String eventName);

    void saveState (Bundle panelArguments);

    void onResume (Bundle panelArguments);

    void setVisibility (int visibility);

}
