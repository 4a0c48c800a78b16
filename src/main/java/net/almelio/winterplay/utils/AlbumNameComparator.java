/*
 * Orders Albums by title with case-sensitive String.compareTo; both arguments must be Albums with
 * non-null titles.
 */
package net.almelio.winterplay.utils;

import java.util.Comparator;

import net.almelio.winterplay.data.Album;

public final class AlbumNameComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        Album l = (Album) lhs;
        Album r = (Album) rhs;
        return l.title.compareTo(r.title);
    }
}
