/*
 * One selectable value with id, name, description, nested Option and lookup map; currency starts
 * empty and accept starts false.
 */
package com.fendefen.captureit.classes;

import java.util.HashMap;

public class OptionValues
{
	public String id;
	public String name;
	public String description;
    public Option option;
    public HashMap<Integer, FormItem.LookupOption> info_values;

    public String currency = "";
    public boolean accept = false;
}
