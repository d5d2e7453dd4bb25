/*
 * Holds the captured value of one form field, with a slot for each input kind. Everything starts
 * null except visible, which is false, and country and checked, which are -1.
 */
package com.fendefen.captureit.classes;

import java.util.HashMap;
import java.util.List;

public class FormItemData {
    public String text;
    public String address;
    public String postcode;
    public List<HashMap<String, String>> addresses;
    public String datetime;
    public String date;
    public String time;
    public String selectGroup;
    public List<HashMap<String, String>> rows;
    public String audio;
    public Object image;
    public String document;
    public String video;
    public String empty;
    /**
     * -1 marks no country chosen, since a CountryType ordinal cannot be negative.
     */
    public Integer country = -1;
    public boolean visible;
    public String radio;
    /**
     * -1 marks a checked state that was never set.
     */
    public Integer checked = -1;
    public List<HashMap<String, String>> calculation;
}
