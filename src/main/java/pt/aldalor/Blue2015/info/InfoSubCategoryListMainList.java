package pt.aldalor.Blue2015.info;

import java.util.ArrayList;

import pt.aldalor.Blue2015.bd.ItemInfo;

/**
 * The same subcategory list, shown inside InfoMain: a tap shows the items as InfoSubCategory.
 */
public class InfoSubCategoryListMainList extends InfoSubCategoryListMain {

	@Override
	protected void open(ArrayList<ItemInfo> items, String subcategory) {
		((InfoMain) getActivity()).performTransaction(InfoSubCategory.newInstance(items, theme, subcategory));
	}
}
