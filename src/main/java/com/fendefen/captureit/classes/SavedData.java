/*
 * Saved form data as a list of maps, each keyed by string to FormItemData.
 */
package com.fendefen.captureit.classes;

import java.util.HashMap;
import java.util.List;

public class SavedData
{
	public List<HashMap<String, FormItemData>> savedata;
}
