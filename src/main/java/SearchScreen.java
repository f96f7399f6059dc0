import java.util.Vector;

/**
 * Item 0 is always the search field. results holds the entries for items 1 onward in the same
 * order, so item i maps to results element i - 1.
 */
public class SearchScreen extends OverlayScreen implements ItemActionListener, InputResultListener {
  private PickerListener pickerListener;
  private TextInputItem searchField;
  private String lastQuery;
  private Vector results;

  public SearchScreen() {
    super("Friendura", true, true);
    this.searchField = new TextInputItem("Type to search...", 160, this, this);
    this.searchField.setIcon(ImageBank.searchIcon);
    results = new Vector();
    resetForm();
  }

  public void show(PickerListener pickerListener) {
    ContactCache.loadContacts();
    this.pickerListener = pickerListener;
    isLocked = false;
    resetForm();
    // Reapplies the last query, so reopening shows the same filter.
    updateResults(lastQuery);
    show((byte) 1);
    selectIndex(0);
  }

  public void onKey(int keyCode, int keyCmd) {
    // Printable keys go straight to the search field from any item.
    if(GameScreen.isPrintable(keyCode)) {
      scrollToItem(searchField);
      searchField.onKey(keyCode, keyCmd);
      return;
    }
    super.onKey(keyCode, keyCmd);
  }

  private void buildResultItems() {
    for(int i = 0; i < results.size(); i++) {
      Object result = results.elementAt(i);

      // Create user items if this is a user.
      if (result instanceof FriendUser) {
        addItem(new ProfileView((FriendUser) result, this));
      }

      // Create message items if this is a contact.
      else if (result instanceof SearchEntry) {
        SearchEntry searchResult = (SearchEntry) result;
        Item message = new ImageLabelItem(searchResult.contactName, ImageBank.phoneBook, "Send a message to " + (searchResult).mobileNumber + ".", this);
        message.actionLabel = "Write";
        addItem(message);
      }

      // Create mobile number items if this is a mobile number.
      else if (result instanceof String) {
        Item message = new ImageLabelItem((String) result, ImageBank.mobilePhone, "Send a message to this mobile number.", this);
        message.actionLabel = "Write";
        addItem(message);
      }
    }
  }

  private void updateResults(String query) {
    resetForm();
    results.removeAllElements();

    // If no query, show all contacts.
    if(query == null || query.equals("")) {
      for(int i = 0; i < FriendUser.size(); i++) {
        FriendUser friend = FriendUser.getAt(i);
        results.addElement(friend);
      }

      for(int i = 0; i < ContactCache.size(); i++) {
        SearchEntry result = new SearchEntry();
        result.contactName = ContactCache.getName(i);
        result.mobileNumber = ContactCache.lookupValue(ContactCache.getName(i));
        results.addElement(result);
      }

      // Create friend items and add to screen.
      buildResultItems();
      return;
    }

    // Filter contacts matching query.
    String searchQuery = query.toLowerCase();
    searchQuery = TextUtil.keepAlphanumeric(searchQuery);

    // If searching for number, filter by phone number and add to mobile number list.
    if(TextUtil.isNumeric(searchQuery)) {
      for(int i = 0; i < ContactCache.size(); i++) {
        if(! TextUtil.keepAlphanumeric(ContactCache.getValue(i)).startsWith(searchQuery)) continue;
        SearchEntry result = new SearchEntry();
        result.contactName = ContactCache.getName(i);
        result.mobileNumber = ContactCache.lookupValue(ContactCache.getName(i));
        results.addElement(result);
      }

      // If no contacts matching query are found, render as mobile number.
      if(results.size() == 0) {
        results.addElement(searchQuery);
      }
    }

    else {
      // Search for matching friends.
      for(int i = 0; i < FriendUser.size(); i++) {
        Photo friend = FriendUser.getAt(i);
        if(matchesQuery(friend.getTitle(), searchQuery)) results.addElement(friend);
      }

      // Search for matching contacts.
      for(int i = 0; i < ContactCache.size(); i++) {
        if(! matchesQuery(ContactCache.getName(i), searchQuery)) continue;
        SearchEntry result = new SearchEntry();
        result.contactName = ContactCache.getName(i);
        result.mobileNumber = ContactCache.lookupValue(ContactCache.getName(i));
        results.addElement(result);
      }
    }

    // Create items and add to screen.
    buildResultItems();
  }

  /**
   * Matches when any space-separated word of the name starts with the query; e.g. "ann" matches
   * "Mary Anne". The caller has already lowercased the query.
   */
  private boolean matchesQuery(String name, String query) {
    name = name.toLowerCase();
    String[] nameArray = TextUtil.splitByChar(name, ' ');
    for (int i = 0; i < nameArray.length; i++) {
      if (nameArray[i].startsWith(query)) return true;
    }
    return false;
  }

  protected void onBack() {
    pickerListener.onDismissed();
    super.onBack();
  }

  public void onItemAction(Item item) {
    // Submitting the search box opens the result if there is exactly one.
    if(item == searchField) {
      // Two items means the search field plus exactly one result.
      if(size() == 2) {
        selectIndex(1);
        onItemAction(getItemAt(1));
      }
      return;
    }

    // Revert array index to account for search box.
    int key = currentIndex - 1;
    Object resultClicked = results.elementAt(key);

    // Notify the listener if a friend was clicked.
    if(resultClicked instanceof FriendUser) {
      pickerListener.onSelected(((FriendUser) resultClicked).getUserId());
    }

    // Show write message box if clicked contact/mobile number.
    else {
      String mobileNumber = null;

      // Clicked on contact.
      if(resultClicked instanceof SearchEntry) {
        SearchEntry selectedResult = ((SearchEntry) resultClicked);
        Main.connection.sendTriple("PBES", selectedResult.mobileNumber, selectedResult.contactName);
        mobileNumber = selectedResult.mobileNumber;
      }

      // Clicked on mobile number.
      else if(resultClicked instanceof String) {
        mobileNumber = (String) resultClicked;
      }

      // Open message box.
      Main.connection.sendTriple("GUIN", "W", mobileNumber);
      // isLocked stays set until show clears it.
      isLocked = true;
    }

    // Reset form.
    searchField.clear();
    resetForm();
    repaint();
  }

  public void onWriteRequested(String mobileNumber, Photo friend) {
    if(! mobileNumber.equals("W")) return;
    Main.inboxScreen.getConversation(friend.getUserId(), true).open(true);
  }

  private void resetForm() {
    clear();
    addItem(searchField);
    selectIndex(0);
  }

  public void onCancel(Object item) { }

  public void onResult(Object item, String newText) {
    // Unchanged text is ignored, so the list is not rebuilt.
    if(newText.equals(lastQuery)) return;
    lastQuery = newText;
    updateResults(newText);
  }
}
