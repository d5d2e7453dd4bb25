/*
 * A condition id with a nested branch, allowing recursive branches.
 */
package com.fendefen.captureit.classes;

public class ConditionLeaf {

    public Integer conditionId;
    public ConditionBranch myConditions;

}
