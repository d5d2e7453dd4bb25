/*
 * A condition group: an id, an action on a control, a root branch and a list of update targets
 * that starts empty.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class ConditionTree implements Comparable<ConditionTree>{

    public Integer conditionGroupId;
    public String action, controlId;
    public ConditionBranch myConditions;
    public ArrayList<String> updateList;

    public ConditionTree(){
        updateList = new ArrayList<String>();
    }

    @Override
    public int compareTo(ConditionTree other) {
        // Orders by conditionGroupId, so it must be set on both sides, or comparison throws
        // NullPointerException.
        return conditionGroupId.compareTo(other.conditionGroupId);
    }
}
