/*
 * Singleton screen for choosing a country from a list that is loaded once and filtered as the user
 * types. The first onShow sends two requests. setCountries stores the reply's names and rebuilds
 * the list; until then the list holds only the search field and shows "Loading countries...". Each
 * rebuild adds a message, the search field, and then one item per entry in results, so an item's
 * position after the search field equals its index in results. Choosing an item stores the country
 * in Main.session and opens MobileNumberScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CountrySelectScreen extends OverlayScreen implements ItemActionListener, InputResultListener {
  private static CountrySelectScreen instance;
  /**
   * Static and null until setCountries; null is what paintBackground treats as still loading.
   */
  private static String[] countryNames = null;
  
  private TextInputItem searchField;
  private Vector results;
  /**
   * The last search text, reapplied on every show so the filter survives revisits.
   */
  private String query;
  private boolean loaded;

  public static CountrySelectScreen getInstance() {
    if (instance == null) {
      instance = new CountrySelectScreen();
    }
    return instance;
  }

  public static void setCountries(String[] countries) {
    countryNames = countries;
    // Under the screen's lock, so the reply does not rebuild the list while onShow builds it
    // or a paint draws it.
    synchronized (instance.lock) {
      instance.refreshResults();
    }
  }

  private CountrySelectScreen() {
    super("Friendura", true, false, false);
    searchField = new TextInputItem("Type to search...", 160, this, this);
    searchField.setIcon(ImageBank.searchIcon);
    results = new Vector();
    loaded = false;
    initLayout();
  }

  public void show() {
    show((byte) 1);
  }
  
  protected void onShow() {
    super.onShow();
    // The two country requests are sent only on the first show.
    if (!loaded) {
      Main.connection.sendLine("RCLG");
      Main.connection.sendLine("RCD");
      loaded = true;
    }
    synchronized (lock) {
      initLayout();
      filterCountries(query);
      scrollToItem(searchField);
    }
  }

  protected void paintBackground(Graphics g) {
    super.paintBackground(g);
    g.drawImage(ImageBank.backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
    if (countryNames == null) {
      paintText(g, "Loading countries...");
    } else if (results.size() == 0 && searchField.getText().length() > 0) {
      paintText(g, "No results.");
    }
  }

  private void showMatches() {
    for (int ri = 0; ri < results.size(); ri++) {
      String co = (String) results.elementAt(ri);
      Item csItem = new ImageLabelItem(co, ImageBank.cityIcon, this);
      csItem.actionLabel="Select";
      addItem(csItem);
    }
  }

  private void refreshResults() {
    filterCountries(query);
  }

  private void filterCountries(String nameQuery) {
    // Before any names arrive this returns without rebuilding, leaving the layout that onShow
    // built.
    if (countryNames == null) return;
    initLayout();
    results.removeAllElements();
    // An empty or null query lists every name in the given order.
    if (nameQuery == null || nameQuery.equals("")) {
      for (int ti = 0; ti < countryNames.length; ti++) {
        results.addElement(countryNames[ti]);
      }
      showMatches();
      return;
    }
    // The query and the names are lowercased and passed through TextUtil.keepAlphanumeric, then
    // prefix-matched.
    nameQuery = TextUtil.keepAlphanumeric(nameQuery.toLowerCase());
    // Only prefixes count, so "ger" matches "Germany" but not "Algeria".
    for (int ti = 0; ti < countryNames.length; ti++) {
      if (TextUtil.keepAlphanumeric(countryNames[ti].toLowerCase()).startsWith(nameQuery)) {
        results.addElement(countryNames[ti]);
      }
    }
    showMatches();
  }

  public void onKey(int key, int logicalKey) {
    // A printable key always goes to the search field, whichever item is focused.
    if (GameScreen.isPrintable(key)) {
      scrollToItem(searchField);
      searchField.onKey(key, logicalKey);
      return;
    }
    super.onKey(key, logicalKey);
  }

  public void onItemAction(Item item) {
    if (item == searchField) {
      // When exactly one country matches, acting on the search field chooses the item right below
      // it, as if it had been selected.
      if (results.size() == 1) {
        Item csItem = getItemAt(indexOfItem(searchField) + 1);
        if (csItem == null) return;
        scrollToItem(csItem);
        onItemAction(csItem);
      }
      return;
    }
    // The selection is made relative to the search field. For example, with the search field at
    // index 1 and item 4 selected, results element 2 is used.
    int index = currentIndex - (indexOfItem(searchField) + 1);
    String country = (String) results.elementAt(index);
    Main.session.setCountry(country);
    MobileNumberScreen.getInstance().show();
  }

  private void initLayout() {
    clear();
    OverlayScreen.showMessage(this, "Which country are you from?");
    addItem(searchField);
    scrollToItem(searchField);    
  }

  public void onCancel(Object sender) {
    //not needed
  }

  public void onResult(Object sender, String result) {
    // The same text again returns early, so the list is rebuilt only when the query changes.
    if (result.equals(query)) return;
    query = result;
    filterCountries(result);
  }
}
