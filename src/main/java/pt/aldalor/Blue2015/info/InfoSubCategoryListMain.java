package pt.aldalor.Blue2015.info;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pt.aldalor.Blue2015.MainActivity;
import pt.aldalor.Blue2015.Mais;
import pt.aldalor.Blue2015.R;
import pt.aldalor.Blue2015.bd.BDHelper;
import pt.aldalor.Blue2015.bd.ItemInfo;

/**
 * Lists the subcategories of the INFO_THEME argument's rows, grouped as InfoSubCategoryList groups
 * them. A tap opens that subcategory's items through the host's performTransaction.
 */
public class InfoSubCategoryListMain extends ListFragment {
	protected String theme;
	private Map<String, ArrayList<ItemInfo>> infos;
	private ArrayList<String> subcategories;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		theme = getArguments().getString("INFO_THEME");
		BDHelper db = new BDHelper(getActivity());
		List<ItemInfo> itemInfo = db.getInfo(theme);
		db.closeDB();
		infos = new TreeMap<String, ArrayList<ItemInfo>>();
		for (int i = 0; i < itemInfo.size(); i++) {
			ItemInfo item = itemInfo.get(i);
			String subcategory = subcategoryOf(getActivity(), item);
			if (!infos.containsKey(subcategory)) {
				infos.put(subcategory, new ArrayList<ItemInfo>());
			}
			infos.get(subcategory).add(item);
		}
		// The TreeMap keeps its keys in natural string order, so the list is already sorted.
		subcategories = new ArrayList<String>(infos.keySet());
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, subcategories));
	}

	/** The subcategory an item is listed under: "no subcategory" when its own is null, empty or ends in "null". */
	static String subcategoryOf(Context context, ItemInfo item) {
		String subcategory = item.getSubcategory();
		if (subcategory == null || subcategory.endsWith("null") || subcategory.equals("")) {
			return context.getString(R.string.info_sem_subcategoria);
		}
		return subcategory;
	}

	/** The theme's stored rows listed under the subcategory (for a fragment the system recreated). */
	static ArrayList<ItemInfo> items(Context context, String theme, String subcategory) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		BDHelper db = new BDHelper(context);
		for (ItemInfo item : db.getInfo(theme)) {
			if (subcategoryOf(context, item).equals(subcategory)) {
				items.add(item);
			}
		}
		db.closeDB();
		return items;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String subcategory = subcategories.get(position);
		open(infos.get(subcategory), subcategory);
	}

	/**
	 * The host is MainActivity or Mais, as for InfoSubCategoryList.
	 */
	protected void open(ArrayList<ItemInfo> items, String subcategory) {
		Fragment frag = InfoSubCategoryList.newInstance(items, theme, subcategory);
		try {
			((MainActivity) getActivity()).performTransaction(frag);
		} catch (ClassCastException e1) {
			((Mais) getActivity()).performTransaction(frag);
		}
	}
}
