/*
 * Picks the component type for a token: an IntegerItem when followedByDigit is set, otherwise a
 * StringItem without single-letter expansion.
 */
package app.update;

public abstract class ItemFactory implements Comparable {
    public static VersionItem parse(String value, boolean followedByDigit) 
    {
        VersionItem item;

        if (followedByDigit) {
            item = new IntegerItem(value);
        } else {
            item = new StringItem(value, false);
        }
        return item;
    }
}
