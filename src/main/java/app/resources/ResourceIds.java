/*
 * Holds two constant int arrays of resource identifiers, styleIds and attrIds, as static fields
 * with no behavior.
 */
package app.resources;

public abstract class ResourceIds {

    public static final int[] styleIds = new int[] {
            0x7f030004,
            0x7f030005,
            0x7f030008
    };

    public static final int[] attrIds = new int[] {
            0x7f030000,
            0x7f030001,
            0x7f030002,
            0x7f030003,
            0x7f030006,
            0x7f030007,
            0x7f030015,
            0x7f030016
    };
}
