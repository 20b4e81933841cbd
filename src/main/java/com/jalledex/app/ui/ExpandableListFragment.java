/*
 * Gives subclasses access to the expandable list they inflated, and a child-click handler that
 * reports every click as not handled.
 */
package com.jalledex.app.ui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A fragment showing an ExpandableListView: the view with id android.R.id.list in the layout its
 * subclass inflates.
 */
public class ExpandableListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	/**
	 * Looks the view up on each call; before onCreateView has returned a view, getView() is null
	 * and all three helpers fail.
	 */
	public ExpandableListView getExpandableListView() {
		return (ExpandableListView) getView().findViewById(android.R.id.list);
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		getExpandableListView().setAdapter(adapter);
	}

	public void setSelection(int position) {
		getExpandableListView().setSelection(position);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}
}
