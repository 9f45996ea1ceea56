/*
 * A version component holding an ordered list of sub-components, compared element by element; it
 * is the only kind that nests, and an empty list counts as zero.
 */
package app.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public final class ItemList extends ArrayList implements VersionItem {
    @Override
	public int getKind() {
        return 2;
    }

    @Override
	public boolean isZero() {
        return (size() == 0);
    }

    @Override
	public int compareTo(VersionItem that) {
        if (that == null)
        {
            // Against null, an empty list ties, and a non-empty list takes the sign of its first
            // element against null, so a list led by alpha sorts lower.
            return (size() == 0) ? 0 : ((VersionItem)get(0)).compareTo(null);
        }
        int order;
        switch (that.getKind()) {
            case 1: // string item
            	// A list sorts above a string component but below an integer component.
            	order = 1;
                break;

            case 0: // integer item
            	order = -1;
                break;

            case 2: // list item
                Iterator<VersionItem> left = iterator();
                Iterator<VersionItem> right = ((ItemList)that).iterator();

                int result = 0;

                // Walks both lists in step; a side that runs out yields null, so the other item's
                // null comparison decides, with the sign flipped when the left side is missing.
                // Example: (1) against (1,0) compares null with IntegerItem 0, giving 0, then both
                // end and they are equal.
                do {
                    if (!left.hasNext() && !right.hasNext()) {
                        return 0;
                    }

                    VersionItem l = (left.hasNext()) ? left.next() : null;
                    VersionItem r = (right.hasNext()) ? right.next() : null;

                    result = (l == null) ? ((r == null) ? 0 : (-1 * r.compareTo(l)))
                        : l.compareTo(r);
                } while (result == 0);

                order = result;
                break;

            default:
                throw new RuntimeException("invalid item: " + that.getClass());
        }
        return order;
    }

    public final void trimTrailingZeros()
    {
        // Walks backward from the end, removing zero items until the first non-zero one, so
        // (1,0,0) becomes (1) while (0,1) is kept as is.
        ListIterator<VersionItem> i = listIterator(size());

        while (i.hasPrevious())
        {
            VersionItem item = i.previous();
            if (!item.isZero())
            {
                break;
            }

            i.remove();
        }
    }

    @Override
	public String toString() {
        // Renders items in parentheses separated by commas, e.g. (1,2,alpha).
        StringBuilder buffer = new StringBuilder("(");
        for (Iterator<VersionItem> iter = iterator(); iter.hasNext();) {
            buffer.append( iter.next() );
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        buffer.append(')');
        return buffer.toString();
    }
}
