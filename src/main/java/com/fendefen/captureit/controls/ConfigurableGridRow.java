package com.fendefen.captureit.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.classes.Column;
import com.fendefen.captureit.classes.FormItem;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.classes.FormMedia;
import com.fendefen.captureit.classes.Option;
import com.fendefen.captureit.classes.SummaryInfo;
import com.fendefen.captureit.classes.SummarySetup;
import com.fendefen.captureit.helpers.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONObject;

/**
 * Grid whose columns have types. GridRow builds the table, adds rows and saves, restores and
 * submits the cells; this class turns each cell's EditText into the editor its column needs and
 * keeps the cell's value in that EditText, so GridRow's formats ({"rows": [...]} on save) apply
 * unchanged:
 * <ul>
 * <li>"date": tap for a date picker; "dd/MM/yyyy" or "Not set".</li>
 * <li>columns with child items: tap to pick one label.</li>
 * <li>"number", "numeric", "decimal", "integer", "currency": numeric keypad.</li>
 * <li>columns with a formula: read only, worked out from the row's other cells, whose column refs
 * the formula names (e.g. "A*B").</li>
 * <li>"image" and "docusign": a photo or signature; the cell holds the file path, or a server
 * reference wrapped in the media marker.</li>
 * <li>anything else: free text.</li>
 * </ul>
 * Columns marked sum get a total under the grid. Summary rows read a column through
 * getValueFromTRow and register through setTextWatcher.
 */
public class ConfigurableGridRow extends GridRow {

  private static final String NOT_SET = "Not set";
  private static final String IMAGE_PREFIX = "image/png;base64,";

  private Context context;

  private FormItem currentFormItem;

  private ArrayList<Column> columns;

  private TableLayout gridTableLayout;

  /**
   * Shows the totals of the sum columns; null when no column is summed.
   */
  private TextView totalsTextView;

  /**
   * True while values are put into the cells by code (restoring saved data, first set-up), so
   * those changes do not mark the form as changed.
   */
  private boolean restoring = false;

  private boolean updatingFormulas = false;

  public ConfigurableGridRow(Context context, String visibility) {
    super(context, visibility);
  }

  @Override
  public void initialiseRow(Context context, FormItem currentFormItem) {
    this.context = context;
    this.currentFormItem = currentFormItem;

    // GridRow creates its row and column lists only when the item defines them, and it needs both
    // to add a row. A configurable grid may define no rows at all.
    Option option = currentFormItem.optionValues.option;
    if (option.grid_rows == null) {
      option.grid_rows = new ArrayList<>();
    }
    if (option.grid_columns == null) {
      option.grid_columns = new ArrayList<>();
    }
    columns = option.grid_columns;

    super.initialiseRow(context, currentFormItem);

    gridTableLayout = (TableLayout) findViewById(R.id.gridTableLayout);

    if (gridTableLayout != null) {
      // Child 0 is the header row.
      for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
        setUpRow(gridTableLayout.getChildAt(row));
      }

      // Rows added later (the add button, or restoring added rows) get the same set-up.
      gridTableLayout.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
          setUpRow(child);
          updateTotals();
          if (!restoring) {
            FormsActivity.setHasChanges(true);
          }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
          updateTotals();
        }
      });

      addTotalsView();
    }
  }

  /**
   * Puts a totals line under the grid when a column is summed. The grid view GridRow added is
   * moved into a vertical layout, because this row lays its children out side by side.
   */
  private void addTotalsView() {
    boolean hasSumColumn = false;
    for (Column column : columns) {
      if (column.sum) {
        hasSumColumn = true;
      }
    }

    if (hasSumColumn && getChildCount() > 0) {
      View gridView = getChildAt(0);
      removeView(gridView);

      LinearLayout wrapper = new LinearLayout(context);
      wrapper.setOrientation(LinearLayout.VERTICAL);
      wrapper.addView(gridView);

      totalsTextView = new TextView(context);
      totalsTextView.setPadding(15, 10, 15, 10);
      totalsTextView.setTypeface(Typeface.DEFAULT_BOLD);
      wrapper.addView(totalsTextView);

      addView(wrapper);
      updateTotals();
    }
  }

  /**
   * Sets up the data cells of one table row; cell c (from 1) belongs to column c - 1. Cell 0 is
   * the row title.
   */
  private void setUpRow(View rowView) {
    if (!(rowView instanceof TableRow)) {
      return;
    }

    TableRow tableRow = (TableRow) rowView;

    boolean wasRestoring = restoring;
    restoring = true;

    for (int col = 1; col < tableRow.getChildCount() && col <= columns.size(); col++) {
      View cellView = tableRow.getChildAt(col);

      if (cellView instanceof LinearLayout && ((LinearLayout) cellView).getChildAt(0) instanceof EditText) {
        setUpCell(tableRow, (LinearLayout) cellView, (EditText) ((LinearLayout) cellView).getChildAt(0), col - 1);
      }
    }

    updateFormulas(tableRow);
    restoring = wasRestoring;
  }

  private void setUpCell(TableRow tableRow, LinearLayout cell, final EditText editText, int columnIndex) {
    final Column column = columns.get(columnIndex);

    if (hasFormula(column)) {
      readOnly(editText);
      editText.setTextColor(Color.DKGRAY);
    } else if (isImageColumn(column)) {
      // The EditText stays as the cell's value holder.
      editText.setVisibility(View.GONE);

      final CellImageView imageView = new CellImageView(context, editText);
      int imageSize = getResources().getDimensionPixelSize(R.dimen.image);
      imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setAdjustViewBounds(true);
      imageView.setImageResource(R.drawable.tap_to_add);
      imageView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showImageOptions(imageView, column);
        }
      });
      cell.addView(imageView);
    } else if ("date".equals(column.type)) {
      readOnly(editText);
      if (editText.getText().toString().equals("")) {
        editText.setText(NOT_SET);
      }
      editText.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showDatePicker(editText);
        }
      });
    } else if (getChoices(column).size() > 0) {
      readOnly(editText);
      editText.setHint("Please Select...");
      editText.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          showChoices(editText, column);
        }
      });
    } else if (isNumericColumn(column)) {
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
      if (column.gridOption != null && column.gridOption.currency != null) {
        editText.setHint(column.gridOption.currency);
      }
    }

    editText.addTextChangedListener(cellWatcher(tableRow, editText, columnIndex));
  }

  /**
   * The cell is then changed by a tap on it, not by typing.
   */
  private void readOnly(EditText editText) {
    editText.setKeyListener(null);
    editText.setFocusable(false);
    editText.setCursorVisible(false);
  }

  private TextWatcher cellWatcher(final TableRow tableRow, final EditText editText, final int columnIndex) {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        onCellChanged(tableRow, editText, columnIndex);
      }
    };
  }

  /**
   * Runs for every change of a cell's value: shows an image cell's picture, works out the row's
   * formulas, the totals, and the summaries registered on the column.
   */
  private void onCellChanged(TableRow tableRow, EditText editText, int columnIndex) {
    if (!restoring) {
      FormsActivity.setHasChanges(true);
    }

    if (isImageColumn(columns.get(columnIndex))) {
      ViewGroup cell = (ViewGroup) editText.getParent();
      if (cell != null && cell.getChildAt(1) instanceof CellImageView) {
        showImageCell((CellImageView) cell.getChildAt(1), editText.getText().toString());
      }
    }

    updateFormulas(tableRow);
    updateTotals();

    ArrayList<SummaryInfo> summaryInfos = getConfigSummaryInfos().get(columnIndex);
    if (summaryInfos != null) {
      for (SummaryInfo summaryInfo : summaryInfos) {
        if (summaryInfo.isNumeric) {
          SummarySetup.setNumericSummary(summaryInfo.ref, summaryInfo.formula);
        } else {
          SummarySetup.setTextSummary(summaryInfo.ref, summaryInfo.formula);
        }
      }
    }
  }

  /**
   * Works out every formula cell of the row. A formula may use another formula column, so this
   * repeats until nothing changes (at most once per column).
   */
  private void updateFormulas(TableRow tableRow) {
    if (updatingFormulas) {
      return;
    }
    updatingFormulas = true;

    boolean changed = true;
    for (int pass = 0; changed && pass < columns.size(); pass++) {
      changed = false;

      for (int col = 0; col < columns.size(); col++) {
        Column column = columns.get(col);
        EditText editText = getCellEditText(tableRow, col);

        if (hasFormula(column) && editText != null) {
          String result = evaluateFormula(tableRow, column);
          if (!result.equals(editText.getText().toString())) {
            editText.setText(result);
            changed = true;
          }
        }
      }
    }

    updatingFormulas = false;
  }

  /**
   * "" while a cell the formula uses is empty or not a number, or the formula cannot be worked
   * out.
   */
  private String evaluateFormula(TableRow tableRow, Column column) {
    HashMap<String, Double> values = new HashMap<>();

    for (String ref : SummarySetup.getRowRefsFromFormula(column.formula)) {
      int refIndex = getColumnIndexByRef(ref);
      if (refIndex < 0) {
        return "";
      }

      Double number = parseNumber(getCellValue(tableRow, refIndex));
      if (number == null) {
        return "";
      }
      values.put(ref, number);
    }

    try {
      Expression expression = new ExpressionBuilder(column.formula).variables(new HashSet<>(values.keySet())).build();
      expression.setVariables(values);

      return formatNumber(expression.evaluate(), column);
    } catch (RuntimeException e) {
      return "";
    }
  }

  private void updateTotals() {
    if (totalsTextView == null) {
      return;
    }

    ArrayList<String> totals = new ArrayList<>();
    for (int col = 0; col < columns.size(); col++) {
      Column column = columns.get(col);

      if (column.sum) {
        String total = getColumnTotal(col);
        totals.add((column.title != null ? column.title : column.name) + ": " + (total.equals("") ? "0" : total));
      }
    }

    totalsTextView.setText("Totals - " + TextUtils.join(", ", totals));
  }

  /**
   * The column's value for summaries: the total when every filled cell is a number, otherwise the
   * filled cells joined by ", "; "" when no cell is filled or the column is unknown.
   */
  public String getValueFromTRow(String columnRef) {
    int columnIndex = getColumnIndexByRef(columnRef);

    if (columnIndex < 0) {
      return "";
    }

    ArrayList<String> filledValues = getFilledValues(columnIndex);

    if (filledValues.isEmpty()) {
      return "";
    }

    String total = getColumnTotal(columnIndex);
    if (!total.equals("")) {
      return total;
    }

    return TextUtils.join(", ", filledValues);
  }

  /**
   * Registers a summary on one column: when one of its cells changes, the summary row summaryRef
   * is worked out again from expression.
   */
  public void setTextWatcher(String expression, String summaryRef, boolean isNumericSummary, String columnRef) {
    int columnIndex = getColumnIndexByRef(columnRef);

    if (columnIndex < 0 || expression.equals("")) {
      return;
    }

    ArrayList<SummaryInfo> summaryInfos = getConfigSummaryInfos().get(columnIndex);
    if (summaryInfos == null) {
      summaryInfos = new ArrayList<>();
      getConfigSummaryInfos().put(columnIndex, summaryInfos);
    }

    // A formula naming the column twice registers it once.
    for (SummaryInfo summaryInfo : summaryInfos) {
      if (summaryInfo.ref.equals(summaryRef) && summaryInfo.formula.equals(expression)) {
        return;
      }
    }

    SummaryInfo summaryInfo = new SummaryInfo();
    summaryInfo.formula = expression;
    summaryInfo.ref = summaryRef;
    summaryInfo.isNumeric = isNumericSummary;
    summaryInfos.add(summaryInfo);
  }

  /**
   * The sum of the column's filled cells, or "" when a filled cell is not a number or none is
   * filled.
   */
  private String getColumnTotal(int columnIndex) {
    ArrayList<String> filledValues = getFilledValues(columnIndex);

    if (filledValues.isEmpty()) {
      return "";
    }

    double total = 0;
    for (String value : filledValues) {
      Double number = parseNumber(value);
      if (number == null) {
        return "";
      }
      total += number;
    }

    return formatNumber(total, columns.get(columnIndex));
  }

  private ArrayList<String> getFilledValues(int columnIndex) {
    ArrayList<String> filledValues = new ArrayList<>();

    if (gridTableLayout != null) {
      for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
        View rowView = gridTableLayout.getChildAt(row);

        if (rowView instanceof TableRow) {
          String value = getCellValue((TableRow) rowView, columnIndex);
          if (!value.equals("")) {
            filledValues.add(value);
          }
        }
      }
    }

    return filledValues;
  }

  /**
   * The cell's value, with an unset date as "".
   */
  private String getCellValue(TableRow tableRow, int columnIndex) {
    EditText editText = getCellEditText(tableRow, columnIndex);

    if (editText == null) {
      return "";
    }

    String value = editText.getText().toString();
    return value.equals(NOT_SET) ? "" : value;
  }

  private EditText getCellEditText(TableRow tableRow, int columnIndex) {
    View cellView = tableRow.getChildAt(columnIndex + 1);

    if (cellView instanceof LinearLayout && ((LinearLayout) cellView).getChildAt(0) instanceof EditText) {
      return (EditText) ((LinearLayout) cellView).getChildAt(0);
    }
    return null;
  }

  /**
   * A column is found by its ref, or else by its name; -1 when there is none.
   */
  private int getColumnIndexByRef(String ref) {
    for (int col = 0; col < columns.size(); col++) {
      if (ref.equals(columns.get(col).ref)) {
        return col;
      }
    }
    for (int col = 0; col < columns.size(); col++) {
      if (ref.equals(columns.get(col).name)) {
        return col;
      }
    }
    return -1;
  }

  /**
   * Half-typed numbers ("-", ".", "-.") count as 0; null when the text is not a number.
   */
  private static Double parseNumber(String value) {
    if (value.equals("-") || value.equals(".") || value.equals("-.")) {
      return 0.0;
    }
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Currency columns show two decimals, whole numbers show none.
   */
  private static String formatNumber(double number, Column column) {
    if (Double.isNaN(number) || Double.isInfinite(number)) {
      return "";
    }
    if ("currency".equals(column.type) || (column.gridOption != null && column.gridOption.currency != null && !column.gridOption.currency.equals(""))) {
      return String.format(Locale.UK, "%.2f", number);
    }
    if (number == Math.rint(number) && Math.abs(number) < 1e15) {
      return String.valueOf((long) number);
    }
    return String.valueOf(number);
  }

  private static boolean hasFormula(Column column) {
    return column.hasFormula && column.formula != null && !column.formula.equals("");
  }

  private static boolean isImageColumn(Column column) {
    return "image".equals(column.type) || "docusign".equals(column.type);
  }

  private static boolean isNumericColumn(Column column) {
    return "number".equals(column.type) || "numeric".equals(column.type) || "decimal".equals(column.type)
        || "integer".equals(column.type) || "currency".equals(column.type);
  }

  /**
   * The labels of the column's child items, or the strings of a list option.
   */
  private static ArrayList<String> getChoices(Column column) {
    ArrayList<String> choices = new ArrayList<>();

    if (column.child != null) {
      for (FormItem.ChildItem childItem : column.child) {
        if (childItem != null && childItem.label != null) {
          choices.add(childItem.label);
        }
      }
    } else if (column.option instanceof List) {
      for (Object choice : (List) column.option) {
        if (choice instanceof String) {
          choices.add((String) choice);
        }
      }
    }

    return choices;
  }

  private void showChoices(final EditText editText, Column column) {
    ArrayList<String> choices = getChoices(column);
    final String[] items = new String[choices.size() + 1];

    items[0] = "Please Select...";
    for (int i = 0; i < choices.size(); i++) {
      items[i + 1] = choices.get(i);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DarkPopUpTheme);
    builder.setTitle(column.title);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The placeholder clears the cell.
        editText.setText(which == 0 ? "" : items[which]);
      }
    });
    builder.show();
  }

  /**
   * Opens on the cell's date, or today when it is not set. Clear sets it back to "Not set".
   */
  private void showDatePicker(final EditText editText) {
    Calendar calendar = Calendar.getInstance();

    String[] dateParts = editText.getText().toString().split("/");
    if (dateParts.length == 3) {
      try {
        calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
      } catch (NumberFormatException e) {
        calendar = Calendar.getInstance();
      }
    }

    DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        editText.setText(String.format(Locale.UK, "%02d/%02d/%04d", dayOfMonth, monthOfYear + 1, year));
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        editText.setText(NOT_SET);
      }
    });

    datePickerDialog.show();
  }

  /**
   * The picture is taken, imported or drawn by FormsActivity, which hands the file to the cell's
   * image view (view type 10) when the result comes back.
   */
  private void showImageOptions(final CellImageView imageView, final Column column) {
    final boolean isDocusign = "docusign".equals(column.type);
    boolean loaded = !imageView.getFileLocation().equals("");
    boolean local = loaded && !imageView.isOnlineImage();

    final CharSequence[] options;
    if (isDocusign) {
      if (local) {
        options = new CharSequence[]{"View Signature", "Take Signature", "Remove Signature", "Cancel"};
      } else if (loaded) {
        options = new CharSequence[]{"Take Signature", "Remove Signature", "Cancel"};
      } else {
        options = new CharSequence[]{"Take Signature", "Cancel"};
      }
    } else {
      if (local) {
        options = new CharSequence[]{"View Photo", "Take Photo", "Choose From Gallery", "Remove Photo", "Cancel"};
      } else if (loaded) {
        options = new CharSequence[]{"Take Photo", "Choose From Gallery", "Remove Photo", "Cancel"};
      } else {
        options = new CharSequence[]{"Take Photo", "Choose From Gallery", "Cancel"};
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DarkPopUpTheme);
    builder.setTitle(isDocusign ? "Signature Options" : "Photo Options");
    builder.setCancelable(false);
    builder.setItems(options, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        String option = options[item].toString();

        MyApplication.setCurrentViewType(FormsActivity.IMAGE_VIEW);
        MyApplication.setCurrentView(imageView);
        MyApplication.setCurrentMediaName(getMediaName(column));

        if (option.equals("Take Signature")) {
          MyApplication.setCurrentMediaFile(new File(MyApplication.getNewFilePath(currentFormItem.getFormId(), ".photo")));
          ((FormsActivity) context).fullscreenEdit(null, null, true);
        } else if (option.equals("Take Photo")) {
          File file = new File(MyApplication.getNewFilePath(currentFormItem.getFormId(), ".photo"));
          MyApplication.setCurrentMediaFile(file);

          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
          ActivityCompat.startActivityForResult((Activity) context, Intent.createChooser(intent, "Take Photo Using:"), FormsActivity.CAPTURE_IMAGE, new Bundle());
        } else if (option.equals("Choose From Gallery")) {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
          intent.setType("image/*");
          ActivityCompat.startActivityForResult((Activity) context, Intent.createChooser(intent, "Select Picture:"), FormsActivity.IMPORT_IMAGE, new Bundle());
        } else if (option.equals("View Photo") || option.equals("View Signature")) {
          viewImage(imageView.getFileLocation());
        } else if (option.equals("Remove Photo") || option.equals("Remove Signature")) {
          imageView.valueEditText.setText("");
        } else {
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

  /**
   * "itemTag-label-column"; MyApplication strips the characters not allowed in file names.
   */
  private String getMediaName(Column column) {
    return currentFormItem.itemTag + "-" + currentFormItem.label + "-" + column.name;
  }

  private void viewImage(String fileLocation) {
    Dialog imageDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
    imageDialog.setContentView(R.layout.photo_dialog);
    imageDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    ImageView image = (ImageView) imageDialog.findViewById(R.id.imageView);
    image.setImageBitmap(MyApplication.decodeSampledBitmapFromFile(new File(fileLocation), 1024, 1024));
    imageDialog.show();
  }

  /**
   * Shows what an image cell holds: nothing, a server reference (download icon) or a local file
   * (thumbnail). A file the view already shows is not decoded again.
   */
  private void showImageCell(CellImageView imageView, String value) {
    if (value.equals(imageView.getFileLocation()) && imageView.isUserMediaLoaded()) {
      return;
    }

    imageView.setFileLocation(value);

    if (value.equals("")) {
      imageView.setImageResource(R.drawable.tap_to_add);
      imageView.setOnlineImage(false);
      imageView.setUserMediaLoaded(false);
    } else if (value.contains(MyApplication.MEDIA_TAG)) {
      imageView.setImageResource(R.drawable.download);
      imageView.setOnlineImage(true);
      imageView.setUserMediaLoaded(true);
    } else {
      Bitmap bitmap = MyApplication.decodeSampledBitmapFromFile(new File(value), 200, 200);
      if (bitmap != null) {
        imageView.setImageBitmap(bitmap);
      } else {
        imageView.setImageResource(R.drawable.tap_to_add);
      }
      imageView.setOnlineImage(false);
      imageView.setUserMediaLoaded(true);
    }
  }

  /**
   * Submits GridRow's cells with image cells queued as type 1 media (sent as the media id in the
   * marker) and dates as month/day/year ("" when not set).
   */
  @Override
  public JSONObject getSubmitValuesFromRow() {
    JSONObject submitJsonObject = super.getSubmitValuesFromRow();
    JSONObject values = submitJsonObject.optJSONObject("value");

    if (values != null && gridTableLayout != null) {
      int originalNoRows = currentFormItem.optionValues.option.grid_rows.size();

      for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
        View rowView = gridTableLayout.getChildAt(row);
        if (!(rowView instanceof TableRow)) {
          continue;
        }

        String rowName = getRowName((TableRow) rowView, row, originalNoRows);

        for (int col = 0; col < columns.size(); col++) {
          Column column = columns.get(col);

          if (!isImageColumn(column) && !"date".equals(column.type)) {
            continue;
          }

          // The same key GridRow gave the cell.
          String rowColumnString;
          if (row > originalNoRows) {
            rowColumnString = "<Row_" + row + ">" + rowName + "<Col>" + column.name;
          } else {
            rowColumnString = rowName + "_" + column.name;
          }
          String key = currentFormItem.itemTag + "[" + rowColumnString + "]";

          String value = values.optString(key, null);
          if (value != null) {
            try {
              values.put(key, toSubmitValue(column, value));
            } catch (org.json.JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    return submitJsonObject;
  }

  /**
   * Defined rows use their name from the form; added rows their title with spaces as
   * underscores, as GridRow names them.
   */
  private String getRowName(TableRow tableRow, int row, int originalNoRows) {
    if (row <= originalNoRows) {
      return currentFormItem.optionValues.option.grid_rows.get(row - 1).name;
    }

    View titleCell = tableRow.getChildAt(0);
    if (titleCell instanceof LinearLayout && ((LinearLayout) titleCell).getChildAt(0) instanceof TextView) {
      return ((TextView) ((LinearLayout) titleCell).getChildAt(0)).getText().toString().replace(" ", "_");
    }
    return "";
  }

  private String toSubmitValue(Column column, String value) {
    if (isImageColumn(column)) {
      if (!value.equals("") && !value.contains(MyApplication.MEDIA_TAG)) {
        String hashCode = generateHash(value);

        FormMedia formMedia = new FormMedia(value, hashCode, 1);
        formMedia.setFormRowLabel(currentFormItem.label);
        queueMedia(formMedia);

        return IMAGE_PREFIX + MyApplication.MEDIA_TAG + hashCode + MyApplication.MEDIA_TAG;
      }
      return value;
    }

    // date: day/month/year becomes month/day/year
    String[] dateParts = value.split("/");
    if (dateParts.length == 3) {
      return dateParts[1] + "/" + dateParts[0] + "/" + dateParts[2];
    }
    return "";
  }

  @Override
  public void setValueForRow(FormItemData formItemData, String tag) {
    restoring = true;
    try {
      super.setValueForRow(formItemData, tag);
    } finally {
      restoring = false;
    }
  }

  /**
   * Online dates come back as month/day/year and are shown as dd/MM/yyyy.
   */
  @Override
  public void setValueForRowOnlineForm(Object values, String tag) {
    restoring = true;
    try {
      super.setValueForRowOnlineForm(values, tag);
      showOnlineDates();
    } finally {
      restoring = false;
    }
  }

  private void showOnlineDates() {
    if (gridTableLayout != null) {
      for (int row = 1; row < gridTableLayout.getChildCount(); row++) {
        View rowView = gridTableLayout.getChildAt(row);
        if (!(rowView instanceof TableRow)) {
          continue;
        }

        for (int col = 0; col < columns.size(); col++) {
          EditText editText = getCellEditText((TableRow) rowView, col);

          if ("date".equals(columns.get(col).type) && editText != null) {
            editText.setText(fromOnlineDate(editText.getText().toString()));
          }
        }
      }
    }
  }

  private static String fromOnlineDate(String value) {
    String[] dateParts = value.split("/");

    if (dateParts.length == 3) {
      try {
        return String.format(Locale.UK, "%02d/%02d/%s", Integer.parseInt(dateParts[1].trim()), Integer.parseInt(dateParts[0].trim()), dateParts[2].trim());
      } catch (NumberFormatException e) {
        return value;
      }
    }
    return value.equals("") ? NOT_SET : value;
  }

  /**
   * Valid when at least one cell is filled.
   */
  @Override
  public boolean validateRow() {
    for (int col = 0; col < columns.size(); col++) {
      if (!getFilledValues(col).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the file to the media sent after the form. FormsActivity starts a new list for each
   * submission; before that there may be none yet.
   */
  private static void queueMedia(FormMedia formMedia) {
    if (MyApplication.getMediaSubmitList() == null) {
      MyApplication.setMediaSubmitList(new ArrayList<FormMedia>());
    }
    MyApplication.getMediaSubmitList().add(formMedia);
  }

  /**
   * SHA-256 of the Base64 text of the file, as 64 hex digits; the media id the image rows give a
   * file.
   */
  private static String generateHash(String fileName) {
    byte[] hash = null;

    try {
      hash = MessageDigest.getInstance("SHA-256").digest(getFileBytes(fileName).getBytes("UTF-8"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return hash == null ? "" : String.format("%064x", new BigInteger(1, hash));
  }

  private static String getFileBytes(String filePath) {
    try {
      InputStream inputStream = new FileInputStream(new File(filePath));
      ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

      try {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
          byteBuffer.write(buffer, 0, len);
        }
      } finally {
        inputStream.close();
      }

      return Base64.encodeToString(byteBuffer.toByteArray(), Base64.NO_WRAP);
    } catch (IOException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Image view of an image cell. A file FormsActivity gives it is written into the cell's value,
   * so saving, totals and summaries see it at once.
   */
  private static class CellImageView extends MyImageView {

    private final EditText valueEditText;

    CellImageView(Context context, EditText valueEditText) {
      super(context);
      this.valueEditText = valueEditText;
    }

    @Override
    public void setFileLocation(String fileLocation) {
      super.setFileLocation(fileLocation);

      if (valueEditText != null && !valueEditText.getText().toString().equals(fileLocation)) {
        valueEditText.setText(fileLocation);
      }
    }
  }
}
