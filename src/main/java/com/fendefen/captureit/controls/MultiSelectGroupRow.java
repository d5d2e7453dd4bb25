/*
 * A form row for choosing several entries from a fixed list of strings, shown as a checkable,
 * searchable ListView next to a second list of the chosen entries. initialiseRow must run first:
 * it inflates the layout, wires the listeners and builds the first adapter. Every change (item
 * click, select-all, search, restore, removal from the chosen list) ends in checkCheckedItems.
 * That method rebuilds the shared checkedItems list and the stringValues state from the ListView's
 * checked positions, refreshes both lists and then re-evaluates the dependent rows through
 * FormsActivity. Saved values are item strings, while getState reports positions.
 */
package com.fendefen.captureit.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fendefen.captureit.R;
import com.fendefen.captureit.activities.FormsActivity;
import com.fendefen.captureit.adapters.MultiSelectItemListAdapter;
import com.fendefen.captureit.adapters.SelectedItemListAdapter;
import com.fendefen.captureit.classes.Dependency;
import com.fendefen.captureit.classes.FormItemData;
import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiSelectGroupRow extends CustomTableRow {

    /**
     * Saved by initialiseRow and needed later whenever setUpItemList builds a new adapter.
     */
    private Context context;
    /**
     * Replaced on every setUpItemList call, so positions read from it only hold for the list as
     * currently filtered.
     */
    private MultiSelectItemListAdapter adapter;
    /**
     * Phones use the CheckBox and tablets the CheckedTextView, both under the same view id; only
     * the one matching the device is ever assigned.
     */
    private CheckBox selectAll;
    private CheckedTextView selectAllTextView;
    /**
     * Built by the search watcher; stays null until the first text change.
     */
    private ArrayList<String> filteredItems;
    /**
     * Chosen item strings in the order they were added, kept across filtering, so it can hold
     * items the current filtered adapter does not show.
     */
    private ArrayList<String> checkedItems = new ArrayList<String>();
    /**
     * Comma-separated checked positions in the current adapter, without a trailing comma, e.g.
     * positions 0 and 2 give "0,2"; rebuilt by checkCheckedItems.
     */
    private String stringValues = "";
    public ArrayList<String> listItems;
    private ListView itemList, selectedItemsList;
    private SelectedItemListAdapter selectedAdapter;
    private TextView selectedItemsTextView;
    private ViewSwitcher viewSwitcher;
    private float lastX;
    private LinearLayout noItemsLayout;
    /**
     * Keyed by the value passed to FormsActivity.ResetRow; each entry lists the dependencies
     * checked by checkDependencies.
     */
    public HashMap<String, ArrayList<Dependency>> conditions = new HashMap<String, ArrayList<Dependency>>();
    /**
     * Overwritten with each entry's list while checkDependencies iterates.
     */
    public ArrayList<Dependency> dependencyList = new ArrayList<Dependency>();
    /**
     * Also assigned in the constructor; getInstance hands this reference out.
     */
    private MultiSelectGroupRow multiSelectGroupRow = this;
    private LinearLayout searchBackground;
    private boolean required;

    public MultiSelectGroupRow(Context context, String visibility) {
        super(context, visibility);
        multiSelectGroupRow = this;
    }

    public MultiSelectGroupRow getInstance() {
        return multiSelectGroupRow;
    }

    /**
     * The array is copied into a new list, so later changes to the caller's array do not reach the
     * row. On phones the two buttons both call showNext, which flips the ViewSwitcher between its
     * two children. The buttons are tinted with the user's theme colour, or with the tracker
     * orange colour when no theme is set.
     */
    public void initialiseRow(Context context, String[] listItems, boolean required) {

        this.required = required;
        this.context = context;

        this.listItems = new ArrayList<String>(Arrays.asList(listItems));

        View view = LayoutInflater.from(context).inflate(R.layout.multi_select_group_row, null, false);

        if (view != null) {

            if (!MyApplication.isTablet(
                    context)) {
                viewSwitcher = view.findViewById(R.id.ViewSwitcher);
                Button button = view.findViewById(R.id.button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewSwitcher.showNext();
                    }
                });

                Button buttonReturn = view.findViewById(R.id.buttonReturn);

                buttonReturn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewSwitcher.showNext();

                    }
                });

                if (MyApplication.getCurrentUser().getUserTheme().getisTheme()) {
                    {
                        // set colour of button
                        Drawable buttonBackground = button.getBackground();
                        buttonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);

                        Drawable returnButtonBackground = buttonReturn.getBackground();
                        returnButtonBackground.setColorFilter(MyApplication.getCurrentUser().getUserTheme().getbuttoncolour(), PorterDuff.Mode.MULTIPLY);

                    }

                } else {
                    Drawable buttonBackground = button.getBackground();
                    buttonBackground.setColorFilter(getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);

                    Drawable returnButtonBackground = buttonReturn.getBackground();
                    returnButtonBackground.setColorFilter(getResources().getColor(R.color.trackerOrange), PorterDuff.Mode.MULTIPLY);
                }

                selectAll = view.findViewById(R.id.selectAll);
                selectAll.setOnCheckedChangeListener(getListener());
            } else {
                selectAllTextView = view.findViewById(R.id.selectAll);
                selectAllTextView.setOnClickListener(onSelectAllItemClickListener());
            }

            selectedItemsList = view.findViewById(R.id.selectedListView);

            // The row sits inside a scrolling ancestor six parents up. Blocking its interception
            // on ACTION_DOWN and releasing it on ACTION_UP lets this list scroll by itself. The
            // event is then passed to the list and consumed.
            selectedItemsList.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:

                            // Disallow the scrolling ancestor to intercept touch events.
                            v.getParent().getParent().getParent().getParent().getParent().getParent()
                                    .requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the scrolling ancestor to intercept touch events.
                            v.getParent().getParent().getParent().getParent().getParent().getParent()
                                    .requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    return true;
                }
            });

            selectedItemsTextView = view.findViewById(R.id.selectedItemsTextView);

            noItemsLayout = view.findViewById(R.id.noItemsLayout);

            itemList = view.findViewById(R.id.itemsList);
            // Multiple choice mode is what makes getCheckedItemPositions hold every selected row,
            // which checkCheckedItems and the search watcher rely on.
            itemList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            itemList.setOnItemClickListener(onItemClickListener());

            itemList.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:

                            // Disallow the scrolling ancestor to intercept touch events.
                            v.getParent().getParent().getParent().getParent().getParent().getParent()
                                    .requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the scrolling ancestor to intercept touch events.
                            v.getParent().getParent().getParent().getParent().getParent().getParent()
                                    .requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    return true;
                }
            });

            selectedAdapter = new SelectedItemListAdapter(context, new ArrayList<String>(), LayoutInflater.from(context), this);

            selectedItemsList.setAdapter(selectedAdapter);

            EditText searchItemsEditText = view.findViewById(R.id.searchItemsEditText);
            searchItemsEditText.addTextChangedListener(searchWatcher());
            searchItemsEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_ACTION_NEXT);

            // Must come after itemList and context are set, because it uses both.
            setUpItemList(false);

            addView(view);
        }
    }

    @Override
    public String getState() {
        return stringValues;
    }

    @Override
    public void checkDependencies() {

        // For each dependent row, every dependency with a conditionGroupId other than -1 is
        // forwarded to FormsActivity. The row is reset only when none of its dependencies has such
        // a group.
        for (Map.Entry<String, ArrayList<Dependency>> pair : conditions.entrySet()) {
            dependencyList = pair.getValue();

            if (dependencyList != null) {
                Boolean resetNeeded = true;
                for (Dependency dependency : dependencyList) {
                    if (dependency.conditionGroupId != -1) {

                        FormsActivity.UpdateRowForConditionGroup(dependency.conditionGroupId, dependency.action, dependency.controlId, dependency.formID);

                        resetNeeded = false;
                    }
                }

                // No active condition: restore the dependent row to its default
                if (resetNeeded) {
                    FormsActivity.ResetRow(pair.getKey());
                }
            }
        }
    }

    /**
     * Phone select-all handler. It covers only the items in the current, possibly filtered,
     * adapter. Each one is checked or unchecked and first removed from checkedItems, so
     * checkCheckedItems re-adds only those left checked and adds nothing twice.
     */
    private CompoundButton.OnCheckedChangeListener getListener() {

        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        itemList.setItemChecked(i, true);
                        checkedItems.remove(adapter.getItem(i));
                    }
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        itemList.setItemChecked(i, false);
                        checkedItems.remove(adapter.getItem(i));
                    }
                }

                checkCheckedItems();
            }
        };
    }

    /**
     * Builds a fresh adapter over either the full list or the last search result. It then
     * re-checks every position whose string matches an entry in checkedItems, so selections
     * survive filtering; duplicate strings all get checked.
     */
    public void setUpItemList(boolean filtered) {

        ArrayList<String> itemArrayList;

        if (filtered) {
            itemArrayList = filteredItems;
        } else {
            itemArrayList = listItems;
        }

        adapter = new MultiSelectItemListAdapter(context, itemArrayList, LayoutInflater.from(context));

        itemList.setAdapter(adapter);

        for (String item : checkedItems) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String item1 = adapter.getItem(i);
                if (item1.equals(item)) {
                    itemList.setItemChecked(i, true);
                }
            }
        }
    }

    /**
     * Tablet select-all handler. It toggles on the text view's own checked state and, like the
     * phone handler, touches only the items shown in the current adapter.
     */
    private View.OnClickListener onSelectAllItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormsActivity.setHasChanges(true);

                if (!selectAllTextView.isChecked()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        itemList.setItemChecked(i, true);
                        checkedItems.remove(adapter.getItem(i));
                    }
                    selectAllTextView.setChecked(true);
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        itemList.setItemChecked(i, false);
                        checkedItems.remove(adapter.getItem(i));
                    }
                    selectAllTextView.setChecked(false);
                }
                checkCheckedItems();
            }
        };
    }

    /**
     * Restores a selection from item strings. Entries that cannot be read as strings, or that the
     * current adapter does not contain, are skipped. A null array changes nothing and skips the
     * refresh.
     */
    private void setCheckedItems(JSONArray valuesArray) {
        if (valuesArray != null) {
            for (int x = 0; x < valuesArray.length(); x++) {

                String item = null;
                try {
                    item = valuesArray.getString(x);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (item != null) {
                    if (adapter.getPosition(item) >= 0) {
                        itemList.setItemChecked(adapter.getPosition(item), true);
                        // Added without a contains check, unlike the other paths into
                        // checkedItems.
                        checkedItems.add(item);
                    }
                }
            }

            checkCheckedItems();
        }
    }

    /**
     * Filters on every keystroke with a case-insensitive substring match over the full list. For
     * example, "ap" keeps "Apple" and "Grape", and empty text keeps every item.
     */
    private TextWatcher searchWatcher() {

        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {

                // Remember the current selection before the list is rebuilt
                SparseBooleanArray checked = itemList.getCheckedItemPositions();
                // Checked positions belong to the adapter about to be replaced, so they are turned
                // into item strings now; setUpItemList later maps them back onto the new
                // positions.
                for (int i = 0; i < checked.size(); i++) {

                    int position = checked.keyAt(i);

                    if (checked.get(position)) {
                        if (!checkedItems.contains(adapter.getItem(position))) {
                            checkedItems.add(adapter.getItem(position));
                        }
                    }
                }

                filteredItems = new ArrayList<String>();

                for (String item : listItems) {

                    String filter = cs.toString().toLowerCase();

                    if (item.toLowerCase().contains(filter)) {

                        filteredItems.add(item);
                    }
                }

                setUpItemList(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * The clicked item is dropped from checkedItems and then re-added by checkCheckedItems only if
     * the ListView now shows its position as checked. As a result, one click either adds or
     * removes it.
     */
    private AdapterView.OnItemClickListener onItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                FormsActivity.setHasChanges(true);

                final String item = (String) parent
                        .getItemAtPosition(position);

                checkedItems.remove(item);

                checkCheckedItems();
            }
        };
    }

    /**
     * Rebuilds state from the ListView. Checked positions are appended to stringValues and any
     * missing item strings to checkedItems. Items unchecked elsewhere must be removed from
     * checkedItems by the caller beforehand, since this method only adds.
     */
    private void checkCheckedItems() {

        stringValues = "";

        SparseBooleanArray checked = itemList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {

            int position = checked.keyAt(i);

            if (checked.get(position)) {

                stringValues = stringValues + Integer.toString(position) + ",";

                if (!checkedItems.contains(adapter.getItem(position))) {
                    checkedItems.add(adapter.getItem(position));
                }
            }
        }

        if (stringValues.length() > 0) {
            // Drops the trailing comma, e.g. "0,2," becomes "0,2".
            stringValues = stringValues.substring(0, stringValues.length() - 1);
        }

        if (checkedItems.size() > 0) {
            selectedItemsTextView.setVisibility(View.VISIBLE);
            noItemsLayout.setVisibility(View.GONE);
            selectedItemsList.setVisibility(View.VISIBLE);
            selectedItemsTextView.setText(String.valueOf(checkedItems.size()) + " Items Selected");
            // The chosen-items list is refilled from scratch so its order matches checkedItems.
            selectedAdapter.clear();
            selectedAdapter.addAll(checkedItems);
            // Select-all is ticked only when the chosen count equals the size of the full list,
            // not the filtered one.
            if (checkedItems.size() == listItems.size()) {
                if (!MyApplication.isTablet(
                        context)) {
                    selectAll.setChecked(true);
                } else {
                    selectAllTextView.setChecked(true);
                }
            }
        } else {

            selectedItemsList.setVisibility(View.GONE);

            selectedItemsTextView.setVisibility(View.GONE);

            noItemsLayout.setVisibility(View.VISIBLE);

            if (!MyApplication.isTablet(
                    context)) {
                selectAll.setChecked(false);
            } else {
                selectAllTextView.setChecked(false);
            }
        }

        // Runs on every selection change, so dependent rows always follow the latest choice.
        checkDependencies();
    }

    /**
     * Public entry for removing one chosen item; the position is looked up in the current adapter.
     */
    public void unCheckItem(String item) {

        FormsActivity.setHasChanges(true);

        itemList.setItemChecked(adapter.getPosition(item), false);

        checkedItems.remove(item);

        checkCheckedItems();
    }

    @Override
    public JSONObject getSubmitValuesFromRow() {

        JSONObject jsonObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        for (String checkedItem : checkedItems) {

            jsonArray.put(checkedItem);
        }

        try {
            jsonObject.put("value", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public JSONObject getSaveValuesFromRow() {

        JSONObject jsonObject = new JSONObject();

        String checkedStrings = "";

        for (String checkedItem : checkedItems) {

            checkedStrings = checkedStrings + checkedItem + ",";
        }

        try {
            jsonObject.put("selectGroup", checkedStrings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void setValueForRow(FormItemData formItemData, String tag) {

        if (formItemData != null) {
            if (!formItemData.equals("")) {
                String savedItems = formItemData.selectGroup;

                JSONArray jsonArray = new JSONArray();

                if (savedItems.contains(",")) {

                    String[] items = savedItems.split(",");

                    for (String item : items) {

                        jsonArray.put(item);
                    }
                } else {
                    jsonArray = new JSONArray();

                    jsonArray.put(savedItems);
                }

                setCheckedItems(jsonArray);
            }
        }
    }

    @Override
    public void setValueForRowOnlineForm(Object values, String tag) {

        if (values instanceof JSONArray) {

            setCheckedItems((JSONArray) values);
        }
    }

    @Override
    public boolean validateRow() {

        return true;
    }

    @Override
    public boolean isRequired() {
        return required;
    }
}
