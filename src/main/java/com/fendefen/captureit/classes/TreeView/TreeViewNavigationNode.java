/*
 * Builds a navigation tree of forms in which each node records its depth, a readable path and a
 * breadcrumb list inherited from its parent. Visibility is kept in two flags: allowVisibility is
 * pushed down a whole subtree, while visible is set on one node only.
 */
package com.fendefen.captureit.classes.TreeView;

import com.fendefen.captureit.classes.BreadCrumbItem;
import com.fendefen.captureit.classes.UserForm;

import java.util.ArrayList;

public class TreeViewNavigationNode {
    public int formID;
    public String formName;
    public TreeViewNavigationNode parent;
    public int depth;
    public ArrayList<TreeViewNavigationNode> children = new ArrayList<TreeViewNavigationNode>();
    public String treePath;
    public ArrayList<BreadCrumbItem> breadCrumbItems;
    public Boolean visible;
    public Boolean allowVisibility;

    public TreeViewNavigationNode()
    {

    }

    /**
     * Root node: depth 0, no parent, and a breadcrumb list holding only itself.
     */
    public TreeViewNavigationNode(UserForm rootForm)
    {
        this.depth = 0;
        this.formID = rootForm.getForm_id();
        this.formName = rootForm.getLabel();
        this.treePath = rootForm.getLabel();
        this.breadCrumbItems = new ArrayList<BreadCrumbItem>();
        this.breadCrumbItems.add(new BreadCrumbItem(formName,formID));
        this.parent = null;
        this.visible = true;
        this.allowVisibility = true;
    }
    /**
     * Copies the parent's breadcrumb list before appending, so the parent's list stays unchanged;
     * this node is not added to _parent.children here.
     */
    public TreeViewNavigationNode(TreeViewNavigationNode _parent, UserForm newForm)
    {
        this.depth = _parent.depth + 1;
        this.treePath = _parent.treePath + " -> " + newForm.getLabel();
        this.formID = newForm.getForm_id();
        this.formName = newForm.getLabel();
        this.parent = _parent;
        this.breadCrumbItems = new ArrayList<BreadCrumbItem>(_parent.breadCrumbItems);
        this.breadCrumbItems.add(new BreadCrumbItem(formName, formID));
        this.visible = true;
        this.allowVisibility = true;
    }

    /**
     * Depth-first search that appends each node whose formID equals childId to fill and returns
     * that same list; once a node matches, its subtree is not searched. A null childId throws when
     * unboxed.
     */
    public ArrayList<TreeViewNavigationNode> FindNode(Integer childId, ArrayList<TreeViewNavigationNode> fill)
    {
        if(this.formID == childId) {
            fill.add(this);
        }
        else
        {
            for(int i = 0; i < this.children.size(); i++)
            {
                this.children.get(i).FindNode(childId,fill);
            }
        }
        return fill;
    }
    public void SetAllowVisibility(boolean _visible)
    {
        this.allowVisibility = _visible;
        for(TreeViewNavigationNode child: this.children )
        {
            child.SetAllowVisibility(_visible);
        }

    }
    public void SetTrueVisibility(boolean _visible)
    {
        this.visible = _visible;
    }

}
