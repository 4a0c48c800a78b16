/*
 * Orders Artists by name with case-sensitive String.compareTo; both arguments must be Artists with
 * non-null names.
 */
package net.almelio.winterplay.utils;

import java.util.Comparator;

import net.almelio.winterplay.data.Artist;

public final class ArtistNameComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        Artist l = (Artist) lhs;
        Artist r = (Artist) rhs;
        return l.name.compareTo(r.name);
    }
}
