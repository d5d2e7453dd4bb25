/*
 * Three free strings grouped as one entry, as held in GridOption's map.
 */
package com.fendefen.captureit.classes;

public class InfoValues
{
	public String info1;
    public String info2;
    public String info3;
}
