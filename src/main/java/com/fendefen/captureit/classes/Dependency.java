/*
 * Links a form control to a condition group, action and condition; value starts as an empty list.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class Dependency {
    public int formID, conditionGroupId;
    public String controlId, action, contains;
    public Condition condition;
    public ArrayList<String> value;

    public Integer conditionId;
    public Dependency(){
        value = new ArrayList<String>();
    }
}
