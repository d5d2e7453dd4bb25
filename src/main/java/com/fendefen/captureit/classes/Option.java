/*
 * Public settings for one option: labels, result label, operation, tab id, row names and grid
 * columns and rows.
 */
package com.fendefen.captureit.classes;

import java.util.ArrayList;

public class Option {
    public String label1;
    public String label2;
    public String result_label;
    public String operation;
    public String tab_id;
    public ArrayList<String> rows;
    public ArrayList<Column> grid_columns, grid_rows;
}
