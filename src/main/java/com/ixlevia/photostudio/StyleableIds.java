/*
 * Public constant arrays of attribute identifiers, grouped by count into one, two, three and eight
 * entries, plus one array of three platform attribute identifiers.
 */
package com.ixlevia.photostudio;

public final class StyleableIds {
    public static final int[] attrsPair = { 2130771972, 2130771973 };
    public static final int[] attrsSingle = { 2130771977 };
    public static final int[] attrsTriple = { 2130771974, 2130771975, 2130771976 };
    public static final int[] attrsOctet = { 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985 };
    
    public static final int[] androidAttrs = { 16843014, 16843033, 16843087 };
}
