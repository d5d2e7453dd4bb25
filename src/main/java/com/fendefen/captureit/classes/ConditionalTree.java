/*
 * Builds a recursive tree in which each node holds a control type, an optional choice list, an
 * integer state and a tag, with children keyed by integer. ConvertToJSON writes a node into a
 * JSONObject and stores each child as a Key/Value pair whose Value is that child's JSON as a
 * string. GrowTree reverses this by parsing each Value string recursively. The control type is
 * saved as its enum ordinal and read back by index, so reordering ControlType would change the
 * meaning of saved trees.
 */
package com.fendefen.captureit.classes;

import com.fendefen.captureit.helpers.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalTree {
    private MyApplication.ControlType controlType;
    private ArrayList<String> choiceValues;
    private int state;
    private HashMap<Integer, ConditionalTree> children;
    private String tag;

    /**
     * Placeholder node that GrowTree returns when parsing fails before a real node is built; its
     * children map is null.
     */
    public ConditionalTree(){
        controlType = MyApplication.ControlType.Empty;
        choiceValues = null;
        state = -1;
        children = null;
        tag = "";

    }

    /**
     * An index outside ControlType's range throws ArrayIndexOutOfBoundsException. The children map
     * starts empty so GrowTree can add to it at once.
     */
    public ConditionalTree(int _controlType, ArrayList<String> _choiceValues, int _state, String _tag){
        controlType = MyApplication.ControlType.values()[_controlType];
        choiceValues = _choiceValues;
        state = _state;
        children = new HashMap<Integer, ConditionalTree>();
        tag = _tag;
    }

    /**
     * Fills and returns the object passed in rather than a new one. It reads children.size(), so
     * it needs the non-null map that the four-argument constructor creates.
     */
    public JSONObject ConvertToJSON(JSONObject root){

        try {
            root.put("type", controlType.ordinal());
            if(choiceValues != null){
                JSONArray choicesArray = new JSONArray(choiceValues);
                root.put("choices", choicesArray);
            }
            else{
                // With org.json, putting null removes the key, so the output just lacks "choices";
                // GrowTree's isNull check treats a missing key as null.
                root.put("choices", null);
            }
            root.put("state", state);
            root.put("tag", tag);

            JSONArray childArray = new JSONArray();
            if(children.size() > 0){
                for(Map.Entry<Integer, ConditionalTree> child : children.entrySet()){
                    JSONObject childObject = new JSONObject();
                    JSONObject childData = new JSONObject();
                    child.getValue().ConvertToJSON(childData);
                    childObject.put("Key", child.getKey());
                    // The child goes in as a string, not a nested object, so any reader must parse
                    // Value a second time, as GrowTree does.
                    childObject.put("Value", childData.toString());
                    childArray.put(childObject);
                }
                root.put("children", childArray);
            }
            else{
                // The key is removed here as well, so a leaf node has no "children" entry at all.
                root.put("children", null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Ignores this instance's own fields and builds a fresh tree. On a JSONException it prints the
     * trace and returns what it has so far: the Empty placeholder if the node was not yet built,
     * or a node holding only the children parsed before the error.
     */
    public ConditionalTree GrowTree(String JSON) {
        ConditionalTree returnResult = new ConditionalTree();
        try {
            JSONObject treeData = new JSONObject(JSON);
            ArrayList<String> choiceList = new ArrayList<String>();
            // Missing or null choices give an empty list, not null, so a node saved with null
            // choices comes back with an empty list.
            if(!treeData.isNull("choices")){
                JSONArray jArray = treeData.getJSONArray("choices");
                for(int i = 0; i<jArray.length(); i ++){
                    choiceList.add(jArray.get(i).toString());
                }
            }
            returnResult = new ConditionalTree(treeData.getInt("type"),
                        choiceList,
                    treeData.getInt("state"),
                    treeData.getString("tag"));

            if(!treeData.isNull("children")){
                JSONArray jArray = treeData.getJSONArray("children");
                for(int i = 0; i < jArray.length(); i++){
                    JSONObject child = (JSONObject)jArray.get(i);
                    // For example, an entry with Key 3 becomes children.get(3), grown from its own
                    // Value string.
                    returnResult.getChildren().put(child.getInt("Key"), GrowTree(child.getString("Value")));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnResult;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public MyApplication.ControlType getControlType() {
        return controlType;
    }

    public void setControlType(MyApplication.ControlType controlType) {
        this.controlType = controlType;
    }

    public ArrayList<String> getChoiceValues() {
        return choiceValues;
    }

    public void setChoiceValues(ArrayList<String> choiceValues) {
        this.choiceValues = choiceValues;
    }

    public HashMap<Integer, ConditionalTree> getChildren() {
        return children;
    }

    public void setChildren(HashMap<Integer, ConditionalTree> children) {
        this.children = children;
    }
}
