/*
 * Focusable popup window that carries the ImageTag it was opened for, so handlers can reach that
 * tag from the window.
 */
package com.fendefen.captureit.classes;

import android.view.View;
import android.widget.PopupWindow;

public class TagPopupWindow extends PopupWindow
{
	public ImageTag imageTag;
	
	public TagPopupWindow(View _contentView, int _width, int _height, ImageTag _tag)
	{
		super(_contentView, _width, _height, true);
		imageTag = _tag;
	}
}
