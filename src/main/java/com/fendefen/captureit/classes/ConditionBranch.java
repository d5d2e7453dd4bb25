/*
 * Operator plus a list of leaves; the list starts empty, never null.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class ConditionBranch{
    public Integer operator;
    public ArrayList<ConditionLeaf> conditions;

    public ConditionBranch(){
        conditions = new ArrayList<ConditionLeaf>();
    }

}
