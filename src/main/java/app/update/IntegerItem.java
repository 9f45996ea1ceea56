/*
 * A numeric version component backed by a BigInteger, so digit runs of any length compare exactly,
 * ranking above string and list components.
 */
package app.update;

import java.math.BigInteger;

public final class IntegerItem implements VersionItem {
    public static final BigInteger ZERO = new BigInteger("0");
    public static final IntegerItem INSTANCE = new IntegerItem();
    public final BigInteger value;

    public IntegerItem() {
        this.value = ZERO;
    }

    /**
     * Throws NumberFormatException when digits is not a valid decimal integer.
     */
    public IntegerItem(String digits) {
        this.value = new BigInteger(digits);
    }

    @Override
	public int getKind() {
        return 0;
    }

    @Override
	public boolean isZero() {
        return ZERO.equals(value);
    }

    @Override
	public int compareTo(VersionItem that) {
        // A null argument stands for a missing component: a zero value ties with it, any other
        // value sorts higher.
        if (that == null)
        {
        	return (ZERO.equals(this.value) ? 0 : 1);
        }
        int order;
        switch (that.getKind()) {
            case 0: // integer item
                order = this.value.compareTo(((IntegerItem)that).value);
                break;

            case 1: // string item
            case 2: // list item
            	// An integer outranks any string or list component, whatever their contents.
            	order = 1;
                break;

            default:
                throw new RuntimeException("invalid item: " + that.getClass());
        }
        return order;
    }

    @Override
	public String toString() {
        return value.toString();
    }
}
