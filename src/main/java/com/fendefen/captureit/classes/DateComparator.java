/*
 * Sorts forms newest modified date first; equal dates compare as zero.
 */
package com.fendefen.captureit.classes;

import java.util.Comparator;

public class DateComparator implements Comparator<OnlineForm> {
    @Override
    public int compare(OnlineForm o1, OnlineForm o2) {
        return o1.getModifiedDate().after(o2.getModifiedDate())? -1: o1.getModifiedDate().equals(o2.getModifiedDate())? 0 : 1;
    }
}
