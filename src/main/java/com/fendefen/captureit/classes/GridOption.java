/*
 * Public currency string plus a map of named InfoValues entries.
 */
package com.fendefen.captureit.classes;

import java.util.Map;

public class GridOption {
    public String currency;
    public Map<String, InfoValues> info_values;
}
