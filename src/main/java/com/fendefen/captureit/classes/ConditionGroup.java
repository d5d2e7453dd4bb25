/*
 * Wraps one ConditionTree, which stays null until assigned.
 */
package com.fendefen.captureit.classes;

public class ConditionGroup {

    public ConditionTree conditionGroup;

    public ConditionGroup(){

    }

}
