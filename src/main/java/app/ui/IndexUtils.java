/*
 * Returns index minus one; an index of zero throws NullPointerException.
 */
package app.ui;

public abstract class IndexUtils
{
    public static int decrementChecked(final int index)
    {
        if (index == 0) throw null;
        return index - 1;
    }
}
