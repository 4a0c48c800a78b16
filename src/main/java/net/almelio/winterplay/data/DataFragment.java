package net.almelio.winterplay.data;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Retained Fragment to hold data between configuration changes.
 */
public final class DataFragment extends Fragment {

  /**
   * Null until the owner assigns it. It survives activity recreation because this fragment is
   * retained.
   */
  public ArtistIndex library;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retain instance for data during configuration changes.
    setRetainInstance(true);
  }
}
