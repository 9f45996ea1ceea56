/*
 * A qualifier component of a version, normalized through single-letter expansion and aliases, and
 * ordered by a fixed qualifier list in which the empty release qualifier is the zero point. It
 * ranks below integer and list components.
 */
package app.update;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class StringItem implements VersionItem
{

    /**
     * Qualifiers in ascending order; their index is the sort key used by qualifierOrder.
     */
    public static final List QUALIFIERS = Arrays.asList(new String[] {
        "alpha", "beta", "milestone", "rc", "snapshot", "", "sp" });

    public static final Properties ALIASES = new Properties();
    static 
    {
        // ga and final collapse to the empty release qualifier and cr to rc, so a final qualifier
        // equals no qualifier.
        ALIASES.put("ga", "");
        ALIASES.put("final", "");
        ALIASES.put("cr", "rc");
    }

    /**
     * A comparable value for the empty-string qualifier. This one is used to determine if a given qualifier makes
     * the version older than one without a suffix, or more recent.
     */
    public static final String RELEASE_VERSION_INDEX = String.valueOf(QUALIFIERS.indexOf(""));

    /**
     * The main value of this item, in its normalized form
     */
    public final String value;

    public StringItem(String value, boolean followedByDigit) 
    {
        // Single letters a, b and m expand only when the flag is set; other letters and longer
        // strings go straight to alias lookup.
        if (followedByDigit && value.length() == 1) 
        {
        	switch (value.charAt(0))
            {
                case 'a':
                    value = "alpha";
                    break;

                case 'b':
                    value = "beta";
                    break;

                case 'm':
                    value = "milestone";
                    break;
            }
        }
        this.value = ALIASES.getProperty(value, value);
    }

    /**
     * Known qualifiers map to their single-digit index; unknown ones to the list size, a dash and
     * the name, e.g. 7-dev, which as a string sorts after every listed index and among unknowns by
     * name.
     */
    public static String qualifierOrder(String value)
    {
        int i = QUALIFIERS.indexOf(value);

        if (i == -1)
        {
            return QUALIFIERS.size() + "-" + value;
        } 
        else
        {
            return String.valueOf(i);
        }
    }

    @Override
	public int getKind() {
        return 1;
    }

    @Override
	public boolean isZero() {
        // Zero when the value normalizes to the release slot, such as empty, ga or final.
        return qualifierOrder(value).compareTo(RELEASE_VERSION_INDEX) == 0;
    }

    @Override
	public int compareTo(VersionItem item) {
        if (item == null) {
            // Against a missing component, alpha through snapshot give a negative result, while sp
            // and unknown qualifiers give a positive one.
            return qualifierOrder(value).compareTo(RELEASE_VERSION_INDEX);
        }
        int order;
        switch (item.getKind()) {
            case 1: // string item
                order = qualifierOrder(value).compareTo( qualifierOrder(((StringItem) item).value) );
                break;

            case 0: // integer item
            case 2: // list item
            	// A string component sorts below integer and list components.
            	order = -1; 
                break;

            default:
                throw new RuntimeException("invalid item: " + item.getClass());
        }
        return order;
    }

    @Override
	public String toString() {
        return value;
    }
}
