/*
 * Orders OnlineForm objects by instance ID, highest first: 9 sorts before 4, and equal IDs give 0.
 */
package com.fendefen.captureit.classes;

import java.util.Comparator;

public class IntComparator implements Comparator<OnlineForm> {
	    
	// sort descending by instance ID
	public int compare(OnlineForm form1, OnlineForm form2) {
	    return form1.getInstanceID() > form2.getInstanceID() ? -1 : form1.getInstanceID() == form2.getInstanceID() ? 0 : 1;
	}
}
