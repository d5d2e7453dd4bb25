/*
 * Public field bag describing one grid column; strings and objects start null, flags false, rule
 * zero.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class Column{
    public String name;
    public String ref;
    public String title;
    public Object option;
    public String type;
    public String formula;
    public int rule;
    public String output;
    public boolean sum;
    public boolean hasFormula;
    public GridOption gridOption;
    public ArrayList<FormItem.ChildItem> child;

}
