/*
 * One condition record with public fields; only type and state are set by the constructor.
 */
package com.fendefen.captureit.classes;

public class Condition implements Comparable<Condition>{

    public String type;
    public String value;
    public String stateTest;
    public Integer state;
    public Integer conditionId;
    public String controlTag;
    public String contains;

    public Condition(String _type, Integer _state){
        type = _type; state = _state;
    }

    @Override
    public int compareTo(Condition other) {
        // Sorts by conditionId, which the constructor leaves null, so it must be assigned before
        // sorting to avoid NullPointerException.
        return conditionId.compareTo(other.conditionId);
    }
}
