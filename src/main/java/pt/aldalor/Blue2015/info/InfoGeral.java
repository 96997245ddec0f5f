/*
 * Reads the theme named in the arguments, loads all of that theme's rows, and hands both to the
 * parent before it builds the view.
 */
package pt.aldalor.Blue2015.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.aldalor.Blue2015.bd.BDHelper;

/**
 * Shows all rows of the INFO_THEME argument's theme, laid out by InfoSubCategory.
 */
public class InfoGeral extends InfoSubCategory {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String theme = getArguments().getString("INFO_THEME");
		// The list and the theme must be set before super.onCreateView, which creates and returns
		// the view.
		BDHelper db = new BDHelper(getActivity());
		setArrayList(db.getInfo(theme));
		db.closeDB();
		setTheme(theme);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
