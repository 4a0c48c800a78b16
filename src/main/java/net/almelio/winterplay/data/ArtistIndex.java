/*
 * Holds the artist collection in two public structures: a HashMap keyed by artist key and a
 * PatriciaTrie for prefix lookups. shortestUniquePrefix converts a name to its sort key through
 * TokenUtils, tries ever longer prefixes from the empty string up, and returns the first one that
 * matches at most minToShow artists in the trie.
 */
package net.almelio.winterplay.data;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.trie.PatriciaTrie;

import net.almelio.winterplay.utils.TokenUtils;

/**
 * Collection of Artists, and indices.
 */
public final class ArtistIndex {

  public final Map<String, Artist> artistsByKey = new HashMap<String, Artist>();
  public final PatriciaTrie<Artist> artistTrie = new PatriciaTrie<Artist>();

  public final String shortestUniquePrefix(Context context, String artistName, int minToShow) {
    String artistSortKey = TokenUtils.getSortKey(context, artistName);
    // The loop stops before the full key. For example, with key "abc" and minToShow 1, it tries
    // "", "a" and "ab", then returns null even if "abc" alone would match just one artist.
    for (int i = 0; i < artistSortKey.length(); i++) {
      String substring = artistSortKey.substring(0, i);
      Map<String, Artist> artistsPrefixed = getArtistsWithPrefix(substring);
      if (artistsPrefixed.size() <= minToShow) return substring;
    }
    return null;
  }

  // Convenience methods.

  public final Collection<Artist> getArtists() {
    return artistsByKey.values();
  }

  public final Map<String, Artist> getArtistsWithPrefix(String prefix) {
    return artistTrie.prefixMap(prefix);
  }

  public final Artist getArtist(String artistKey) {
    return artistsByKey.get(artistKey);
  }
}
