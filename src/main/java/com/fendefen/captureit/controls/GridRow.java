/*
 * Builds an editable grid from a form item's defined rows and columns, lets the user append extra
 * named rows, and turns cell text into JSON and back. setUpGrid and addRow add table rows and keep
 * rowsArray and rowNamesArray in the same order as the table's children after the header. The
 * submit and online-restore methods build keys from rowNamesArray and columnNamesArray. The save
 * and local-restore methods build keys from column numbers and row titles. Rows past
 * originalNoRows are treated as added rows with their own key format. initialiseRow must run
 * before the other methods, since they read gridTableLayout and currentFormItem.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Column;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridRow extends CustomTableRow {

  private FormItem currentFormItem;

  private TableLayout gridTableLayout;

  private EditText rowTitleEditText;

  private View view;

  private Context context;

  /**
   * Number of rows the form item defines. Table children 1 to this count are defined rows, and
   * later children are added rows. It stays 0 when grid_rows is null.
   */
  private int originalNoRows;

  /**
   * Item tag that prefixes every submit key, as in tag[...].
   */
  private String tag;

  /**
   * Display title of each data row, in table order, so index row-1 matches table child row.
   */
  private ArrayList<String> rowsArray = new ArrayList<>();

  /**
   * Column names used in keys, with index col-1 matching cell col of a row. Null when the form
   * item defines no columns.
   */
  private ArrayList<String> columnNamesArray;

  /**
   * Row names used in keys, in the same order as rowsArray. For added rows this is the title with
   * spaces turned into underscores.
   */
  private ArrayList<String> rowNamesArray = new ArrayList<>();

  /**
   * Markers that set added-row keys apart, as in tag[<Row_3>Site_A<Col>qty].
   */
  private final String ROW_TAG = "<Row_";
  private final String COLUMN_TAG = "<Col>";

  public GridRow(final Context context) {
    super(context);
  }

  public GridRow(Context context, String visibility) {
    super(context, visibility);
  }

  public void initialiseRow(Context context, FormItem currentFormItem) {
    this.currentFormItem = currentFormItem;
    this.context = context;

    // inflate gridView layout
    this.view = LayoutInflater.from(context).inflate(R.layout.grid_row, null, false);

    if (view != null) {
      setUpGrid();

      rowTitleEditText = (EditText) this.view.findViewById(R.id.rowTitleEditText);
      // Typing in the title field clears the error set by the add button.
      rowTitleEditText.addTextChangedListener(textWatcher());

      Button addRowButton = (Button) this.view.findViewById(R.id.addRowButton);
      addRowButton.setOnClickListener(addButtonOnClickListener());
      // Tints the add button with the user's theme colour when a theme is on, otherwise with
      // trackerOrange, multiplied over the existing background.
      if(MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
        Drawable buttonBackground = addRowButton.getBackground();
        buttonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);
      }
      else{
        Drawable buttonBackground = addRowButton.getBackground();
        buttonBackground.setColorFilter(getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);
 }

      // add grid view to parent layout
      addView(this.view);
    }
  }

  /**
   * Builds the header row and one table row per defined grid row. It fills rowsArray,
   * rowNamesArray and columnNamesArray in the same order as the table's children. The row lists
   * start empty, so a grid with no defined rows still takes added rows; columnNamesArray is created
   * only when the form item defines columns.
   */
  private void setUpGrid() {
    gridTableLayout = (TableLayout) this.view.findViewById(R.id.gridTableLayout);

    if (gridTableLayout != null) {
      gridTableLayout.setBackgroundColor(Color.BLACK);

      tag = currentFormItem.itemTag;

      int rows = 0;
      if (currentFormItem.optionValues.option.grid_rows != null) {
        rows = currentFormItem.optionValues.option.grid_rows.size();
        originalNoRows = rows;
        rowsArray = new ArrayList<>(rows);
        rowNamesArray = new ArrayList<>(rows);
      }

      int columns = 0;

      if (currentFormItem.optionValues.option.grid_columns != null) {
        columns = currentFormItem.optionValues.option.grid_columns.size();
        columnNamesArray = new ArrayList<>(columns);
      }

      TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
          TableRow.LayoutParams.WRAP_CONTENT,
          TableRow.LayoutParams.MATCH_PARENT
      );

      // set margins in the table cell/our boarders
      layoutParams.setMargins(1, 1, 1, 1);

      // add the column header/labels
      TableRow headerTableRow = new TableRow(context);

      LinearLayout cell = new LinearLayout(context);
      cell.setBackgroundColor(Color.LTGRAY);
      cell.setGravity(Gravity.CENTER);
      cell.setLayoutParams(layoutParams);

      TextView headerRowLabel = new TextView(context);
      headerRowLabel.setText(currentFormItem.label);
      headerRowLabel.setPadding(15, 10, 15, 10);
      headerRowLabel.setTypeface(Typeface.DEFAULT_BOLD);

      cell.addView(headerRowLabel);

      headerTableRow.addView(cell);

      for (int col = 0; col < columns; col++) {
        Column currentColumn = currentFormItem.optionValues.option.grid_columns.get(col);

        LinearLayout newCell = new LinearLayout(context);
        newCell.setBackgroundColor(Color.LTGRAY);
        newCell.setGravity(Gravity.CENTER);
        newCell.setLayoutParams(layoutParams);

        TextView columnLabel = new TextView(context);
        columnLabel.setText(currentColumn.title);
        columnLabel.setTextColor(Color.BLACK);
        columnLabel.setPadding(15, 10, 15, 10);
        columnLabel.setTypeface(Typeface.DEFAULT_BOLD);
        columnLabel.setGravity(Gravity.CENTER);

        // Names, not titles, are kept because they form the submit keys.
        columnNamesArray.add(currentColumn.name);

        newCell.addView(columnLabel);

        headerTableRow.addView(newCell);
      }

      gridTableLayout.addView(headerTableRow, new TableLayout.LayoutParams(
          TableLayout.LayoutParams.WRAP_CONTENT,
          TableLayout.LayoutParams.WRAP_CONTENT)
      );

      TableRow tableRow;

      for (int row = 0; row < rows; row++) {
        Column currentRow = currentFormItem.optionValues.option.grid_rows.get(row);

        tableRow = new TableRow(context);

        LinearLayout newHeaderCell = new LinearLayout(context);
        newHeaderCell.setBackgroundColor(Color.LTGRAY);
        newHeaderCell.setGravity(Gravity.CENTER);
        newHeaderCell.setLayoutParams(layoutParams);

        TextView rowLabel = new TextView(context);
        rowLabel.setText(currentRow.title);
        rowLabel.setPadding(15, 10, 15, 10);
        rowLabel.setTypeface(Typeface.DEFAULT_BOLD);

        // The title and name are added in the same step, so both lists stay aligned with the table
        // rows.
        rowsArray.add(currentRow.title);
        rowNamesArray.add(currentRow.name);

        newHeaderCell.addView(rowLabel);

        tableRow.addView(newHeaderCell);

        for (int col = 0; col < columns; col++) {
          LinearLayout newCell = new LinearLayout(context);
          newCell.setBackgroundColor(Color.WHITE);
          newCell.setGravity(Gravity.CENTER);
          newCell.setLayoutParams(layoutParams);

          EditText editText = new EditText(context);
          editText.setMinWidth(300);
          // Zero width with weight 1 lets the field fill its cell, while the minimum width keeps
          // columns readable.
          editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
          editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
          editText.setSingleLine();
          // Any cell edit marks the form as changed.
          editText.addTextChangedListener(cellWatcher());

          newCell.addView(editText);

          tableRow.addView(newCell);
        }

        gridTableLayout.addView(tableRow);
      }
    }
  }

  private void addRow(String rowTitle) {
    // Hides the keyboard that was open for the title field.
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    // Clearing the title also fires textWatcher, which removes any error on the field.
    rowTitleEditText.setText("");

    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
        TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT
    );

    // set margins in the table cell/our boarders
    layoutParams.setMargins(1, 1, 1, 1);

    TableRow tableRow = new TableRow(context);

    LinearLayout newHeaderCell = new LinearLayout(context);
    newHeaderCell.setBackgroundColor(Color.LTGRAY);
    newHeaderCell.setGravity(Gravity.CENTER);
    newHeaderCell.setLayoutParams(layoutParams);

    TextView rowLabel = new TextView(context);
    rowLabel.setText(rowTitle);
    rowLabel.setPadding(15, 10, 15, 10);
    rowLabel.setTypeface(Typeface.DEFAULT_BOLD);

    rowsArray.add(rowTitle);
    // For example, the title "Site A" is stored as the name "Site_A", which then appears in submit
    // keys.
    rowNamesArray.add(rowTitle.replace(" ", "_"));

    newHeaderCell.addView(rowLabel);

    tableRow.addView(newHeaderCell);

    // Builds one blank cell per defined column, in the same order as setUpGrid, so cell index col
    // matches columnNamesArray.get(col-1).
    for (Column column : currentFormItem.optionValues.option.grid_columns) {
      LinearLayout newCell = new LinearLayout(context);
      newCell.setBackgroundColor(Color.WHITE);
      newCell.setGravity(Gravity.CENTER);
      newCell.setLayoutParams(layoutParams);

      EditText editText = new EditText(context);
      editText.setMinWidth(300);
      editText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
      editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      editText.setSingleLine();
      editText.addTextChangedListener(cellWatcher());

      newCell.addView(editText);

      tableRow.addView(newCell);
    }

    // Appended last, so the new row's child index equals rowsArray.size().
    gridTableLayout.addView(tableRow);
  }

  private OnClickListener addButtonOnClickListener() {
    return new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A blank title is refused and shown as a field error; no row is added.
        if (rowTitleEditText.getText().toString().equals("")) {
          rowTitleEditText.setError("Row title required");
        } else {
          addRow(rowTitleEditText.getText().toString());
        }

      }
    };
  }

  /**
   * Marks the form as changed whenever a cell's text is edited.
   */
  private TextWatcher cellWatcher() {
    return new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        FormsActivity.setHasChanges(true);
      }
    };
  }

  private TextWatcher textWatcher() {
    return new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        rowTitleEditText.setError(null);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
  }

  @Override
  public JSONObject getSubmitValuesFromRow() {
    JSONObject submitJsonObject = new JSONObject();

    JSONObject jsonObject = new JSONObject();

    TableRow tableRow;
    LinearLayout linearLayout;
    EditText editText;


    // Starts at 1 to skip the header row, so row-1 indexes rowNamesArray.
    for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
      tableRow = (TableRow) gridTableLayout.getChildAt(row);

      if (tableRow != null) {
        // Starts at 1 to skip the row label cell, so col-1 indexes columnNamesArray.
        for (int col = 1; col < tableRow.getChildCount(); col++) {
          linearLayout = (LinearLayout) tableRow.getChildAt(col);

          if (linearLayout != null) {
            editText = (EditText) linearLayout.getChildAt(0);

            if (editText != null) {
              try {
                String rowColumnString;

                // Added rows use the marked format. With tag "g", originalNoRows 2, row 3 named
                // "Site_A" and column "qty", the key is g[<Row_3>Site_A<Col>qty]. Defined rows
                // give g[r1_qty].
                if(row > originalNoRows) {
                  rowColumnString = ROW_TAG + row + ">" + rowNamesArray.get(row - 1) + COLUMN_TAG +  columnNamesArray.get(col - 1);
                } else {
                  rowColumnString = rowNamesArray.get(row - 1) + "_" + columnNamesArray.get(col - 1);
                }

                String jsonTag = tag + "[" + rowColumnString + "]";

                if (editText.getText() != null) {
                  jsonObject.put(jsonTag, editText.getText().toString());
                } else {
                  jsonObject.put(jsonTag, "");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    }

    try {
      // All cell values are nested under "value".
      submitJsonObject.put("value", jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return submitJsonObject;
  }

  @Override
  public JSONObject getSaveValuesFromRow() {
    JSONObject jsonObject = new JSONObject();

    JSONArray jsonArray = new JSONArray();

    // Builds one JSON object per data row, in table order, skipping the header.
    for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
      TableRow tableRow = (TableRow) gridTableLayout.getChildAt(row);

      if (tableRow != null) {
        EditText editText;

        JSONObject rowJsonObject = new JSONObject();

        for (int col = 1; col < tableRow.getChildCount(); col++) {
          LinearLayout linearLayout = (LinearLayout) tableRow.getChildAt(col);

          if (linearLayout != null) {
            editText = (EditText) linearLayout.getChildAt(0);

            if (editText != null) {
              try {
                if (editText.getText() != null) {
                  // Added rows key each cell as rowIndex_title_col, with underscores in the title
                  // turned into spaces. For row 3 titled "Site_A", column 1 gives "3_Site A_1".
                  // This keeps the key at exactly three underscore-separated parts for
                  // setValueForRow. Defined rows key cells by column number alone.
                  if(row > originalNoRows) {
                    rowJsonObject.put(row + "_" + rowsArray.get(row - 1).replace("_", " ") + "_" + String.valueOf(col), editText.getText().toString());
                  } else {
                    rowJsonObject.put(String.valueOf(col), editText.getText().toString());
                  }
                } else {
                  rowJsonObject.put(String.valueOf(col), "");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }

        // Each row object goes into the "rows" array in table order, which setValueForRow relies
        // on to match saved row i with table child i+1.
        jsonArray.put(rowJsonObject);
      }
    }

    try {
      jsonObject.put("rows", jsonArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  @Override
  public void setValueForRow(FormItemData formItemData, String tag) {
    if (formItemData != null) {
      // This local list shadows the field of the same name; the field is not changed here.
      ArrayList<HashMap<String, String>> rowsArray = (ArrayList) formItemData.rows;

      if (rowsArray != null) {
        TableRow tableRow;

        LinearLayout linearLayout;

        EditText editText;

        int rowsArrayLength = rowsArray.size();

        for (int row = 0; row < rowsArrayLength; row++) {
          // Saved row i belongs at table child i+1 because of the header. For an added row this
          // child does not exist yet until addRow below.
          tableRow = (TableRow) gridTableLayout.getChildAt(row + 1);

          HashMap<String, String> rowObject = rowsArray.get(row);

          // Restoring is skipped when the form item defines no columns.
          if (currentFormItem.optionValues.option.grid_columns.size() != 0) {
            String[] allColumns = rowObject.keySet().toArray(new String[rowObject.keySet().size()]);

            int allColumnsLength = allColumns.length;

            for (int col = 0; col < allColumnsLength; col++) {
              String columnString = allColumns[col];

              int column;

              // A key such as "3_Site A_1" splits into ["3", "Site A", "1"]. The title part
              // rebuilds the row, and part 2 gives the cell index.
              if(columnString.contains("_")) {
                String[] columnSplit = columnString.split("_");
                column = Integer.parseInt(columnSplit[2]);

                // The row is rebuilt only once, on the first key of the map. addRow appends it,
                // and it lands at child row+1 because saved rows come back in table order.
                if (col == 0) {
                  addRow(columnSplit[1]);

                  // Fetches the row just appended so its cells can be filled.
                  tableRow = (TableRow) gridTableLayout.getChildAt(row + 1);
                }
              } else {
                // Defined-row keys are plain column numbers.
                column = Integer.parseInt(columnString);
              }

              if (tableRow != null) {
                // Saved column numbers start at 1, matching cell children after the label cell.
                linearLayout = (LinearLayout) tableRow.getChildAt(column);

                if (linearLayout != null) {
                  editText = (EditText) linearLayout.getChildAt(0);

                  if (editText != null) {
                    editText.setText(rowObject.get(columnString));
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void setValueForRowOnlineForm(Object values, String tag) {
    if (values instanceof JSONObject) {
      try {
        JSONObject valuesObject = (JSONObject) values;

        JSONArray names = valuesObject.names();

        int namesArrayLength = names.length();

        // Added rows are numbered from originalNoRows+1, as in the submit keys.
        int newRowIndex = originalNoRows + 1;

        // Added rows are only searched for when there are more keys than defined rows.
        if(namesArrayLength > originalNoRows) {
          for (int i = 0; i < namesArrayLength; i++) {
            String name = names.getString(i);

            // Key prefix of the next expected added row, such as g[<Row_3>.
            String rowTag = tag + "["+ ROW_TAG + newRowIndex + ">";

            if(name.contains(rowTag)) {
              // From g[<Row_3>Site_A<Col>qty], removing the prefix and cutting at the next "<"
              // leaves "Site_A".
              String newRowName = name.replace(rowTag, "").split("<")[0];

              // The title is rebuilt with spaces, so addRow turns it back into the same name
              // "Site_A".
              addRow(newRowName.replace("_", " "));

              // Moving to the next index stops the other column keys of the same row from adding
              // it twice.
              newRowIndex++;
            }
          }
        }

        // Covers defined rows and any rows just added, matching each to table child row+1.
        for (int row = 0; row < rowNamesArray.size(); row++) {
          TableRow tableRow = (TableRow) gridTableLayout.getChildAt(row + 1);

          int allColumnsLength = columnNamesArray.size();

          for (int col = 0; col < allColumnsLength; col++) {
            String objectName;

            // Builds the same key format as getSubmitValuesFromRow. The 0-based row becomes the
            // 1-based Row_ number.
            if (row >= originalNoRows) {
              objectName = tag + "["+ ROW_TAG + (row + 1) + ">" + rowNamesArray.get(row) + COLUMN_TAG + columnNamesArray.get(col) + "]";
            } else {
              objectName = tag + "["+ rowNamesArray.get(row) + "_" + columnNamesArray.get(col) + "]";
            }

            // An absent key leaves its cell blank and filling goes on with the next cell.
            String data = valuesObject.optString(objectName);

            if (tableRow != null) {
              // Cell col+1, because child 0 is the row label.
              LinearLayout linearLayout = (LinearLayout) tableRow.getChildAt(col + 1);

              if (linearLayout != null) {
                EditText editText = (EditText) linearLayout.getChildAt(0);

                if (editText != null) {
                  editText.setText(data);
                }
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean isRequired() {
    return currentFormItem.required;
  }

}
