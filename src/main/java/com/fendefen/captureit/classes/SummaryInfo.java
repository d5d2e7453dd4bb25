/*
 * Public ref, formula and numeric flag, with no logic.
 */
package com.fendefen.captureit.classes;

public class SummaryInfo
{
	public String ref;
	public boolean isNumeric;
	public String formula;
}
