/*
 * Extends ArrayAdapter with one flag shared by the whole adapter rather than per item. Setting or
 * toggling it calls notifyDataSetChanged so the list redraws, and rows can read it through
 * getCheckBoxSelected.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.widget.ArrayAdapter;

class CheckBoxArrayAdapter<T> extends ArrayAdapter<T> {
	protected boolean checkBoxSelected = false;
	
	public CheckBoxArrayAdapter(Context context, int index, int id, T[] arrayVal) {
		super(context, index, id, arrayVal);
		checkBoxSelected = false;
	}	
	
	public boolean getCheckBoxSelected() {
		return checkBoxSelected;
	}
	
	public void setCheckBoxSelected(boolean checkBoxSelected) {
		this.checkBoxSelected = checkBoxSelected;
		notifyDataSetChanged();
	}	
	
	public void toggleCheckBoxSelected() {
		setCheckBoxSelected(!checkBoxSelected);
	}	
}
