/*
 * Singleton overlay screen for picking a city: the search field sits at index 0 and the matching
 * city names follow as selectable items. Text results arrive in onResult. A new query of exactly
 * three characters is treated as a code: it clears the city list and asks the connection for a
 * fresh one. onCitiesLoaded accepts a reply only when it matches the last code sent, then calls
 * search, which rebuilds the items from the cities whose normalized name starts with the filter.
 * Choosing a result sends it as the profile's city and closes the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CitySearchForm extends OverlayScreen implements ItemActionListener, InputResultListener {

	//::::::: INSTANCE DATA ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private String lastQuery, lastCode;
	private TextInputItem searchField;
	private Vector results;

	//::::::: STATIC DATA ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	private static CitySearchForm form;
	/**
	 * Shared by all calls; null means no list has arrived for the current code, and
	 * paintBackground then shows the loading text.
	 */
	private static String[] cities = null;

	//::::::: CONSTRUCTOR ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static CitySearchForm getInstance() {
		if (form == null) form = new CitySearchForm();
		return form;
	}
	
	public static void onCitiesLoaded(String countryCode, String[] loadedCities) {
		// Requires that onResult has already sent a code, because lastCode stays null until then.
		if (!getInstance().lastCode.equals(countryCode)) return;
		cities = loadedCities;
		getInstance().search(countryCode);
		getInstance().repaint();
	}
	
	private CitySearchForm() {
		super("Palbook", true, true);
		searchField = new TextInputItem("Type to search...", 160, this, this);
		searchField.setIcon(ImageBank.searchIcon);
		results = new Vector();
		resetSearch();
	}

	//::::::: INSTANCE METHODS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	public void show() {
		// Rebuilds from lastQuery, so reopening the screen restores the earlier results while
		// cities is still loaded.
		resetSearch();
		search(lastQuery);
		show((byte) 1);
		selectIndex(0);
	}

	protected void paintBackground(Graphics g) {
		super.paintBackground(g);
		if (searchField.getText().length() < 3) { paintText(g, "Type 3 letters to search."); }
		else if (cities == null) { paintText(g, "Loading cities..."); }
		else if (results.size() == 0) { paintText(g, "No results."); }
	}
		
	private void addResultItems() {
		for (int i = 0; i < results.size(); i++) {
			String result = (String) results.elementAt(i);
			Item resultItem = new ImageLabelItem(result, ImageBank.cityIcon, this);
			resultItem.actionLabel = "Select";
			addItem(resultItem);
		}
	}

	private void search(String filter) {
		resetSearch();
		results.removeAllElements();
		// Fewer than 3 characters, or cities not loaded yet (show while a new code's list is on
		// its way), leaves only the search field.
		if (filter == null || filter.equals("") || filter.length() < 3 || cities == null) return;
		// Both the filter and each city name pass through the same lowercasing and
		// TextUtil.keepAlphanumeric, so the prefix test compares like with like.
		filter = TextUtil.keepAlphanumeric(filter.toLowerCase());
		for (int i = 0; i < cities.length; i++) {
			if (TextUtil.keepAlphanumeric(cities[i].toLowerCase()).startsWith(filter)) {
				results.addElement(cities[i]);
			}
		}
		addResultItems();
	}

	//::::::: INTERFACE IMPLEMENTATIONS ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::	
	
	public void onKey(int key, int gameCode) {
		if (GameScreen.isPrintable(key)) {
			scrollToItem(searchField);
			searchField.onKey(key, gameCode);
		} else super.onKey(key, gameCode);
	}

	public void onItemAction(Item item) {
		if (item == searchField) {
			// A size of two means the search field plus exactly one result, so activating the
			// field picks that lone city at once.
			if (size() == 2) {
				selectIndex(1);
				onItemAction(getItemAt(1));
			}
		} else {
			// Result items follow the search field, so item index i maps to results element i-1.
			int position = currentIndex - 1;
			Main.sendProfileEdit("", "city", (String) results.elementAt(position));
			onBack();
		}
	}

	public void onCancel(Object source) {}

	public void onResult(Object source, String query) {
		// Repeating the last accepted query does nothing.
		if (query.equals(lastQuery)) return; 
		// A new three-character query is taken as a code and returns before any filtering, leaving
		// lastQuery unchanged so the same text still filters once cities arrive.
		if (query.length() == 3 && !query.equals(lastCode)) {
			lastCode = query;
			cities = null;
			Main.connection.sendTriple("GCIL", query, query);
			resetSearch();
			repaint();
			return;
		}
		// While cities is null, queries are dropped and lastQuery keeps its earlier value.
		if (cities != null) {
			lastQuery = query;
			search(query);
		}
	}
	
	private void resetSearch() {
		clear();
		addItem(searchField);
		selectIndex(0);
	}

}
