public class ProfileScreen extends OverlayScreen
		implements ItemActionListener, Refreshable {
	public SettingsMenu settingsMenu = new SettingsMenu();
	private ImageLabelItem moreOptionsItem;
	private int refreshCounter;
	private int messageCounter;
	private boolean initialized;

	public ProfileScreen() {
		super("Me", true, false);
		OverlayScreen.addTab(this);

		moreOptionsItem = new ImageLabelItem("View More Options", ImageBank.bust, (byte) 1, this);
		moreOptionsItem.actionLabel = "More";
		moreOptionsItem.setShowTrailingIcon(true);

		this.initialized = false;

		RefreshTask.addUpdatable(this);
	}

	public void showNotify() {
		super.showNotify();

		// Runs only on the first showing: it registers a numbered name, adds the options item and
		// opens the profile.
		if (!initialized) {
			this.isLocked = true;
			this.initialized = true;
			registerName("M" + (messageCounter++));
			addItem(moreOptionsItem);

			Main.session.openProfile();

			Main.requestUserUpdates(getScreenName(), Main.session.getUserId(), 10);
		}
	}

	public void setProfileTile(ImageTile item) {
		// remove all existing ImageItems
		for (int i = 0; i < this.size(); i++) {
			// After a removal, i is stepped back so the item that shifted into place is still
			// checked.
			if (getItemAt(i) instanceof ImageTile) {
				removeItemAt(i, true);
				i--;
			}
		}

		// add new ImageItem after the MoreOptions
		insertItem(item, 1);
	}

	public void onStatusChanged(UpdateItem item) {
		// Status changes before the first showing are ignored.
		if (!this.initialized)
			return;
		addOrReplaceEntry(item.getDetails());
		repaint();
	}

	public void onUpdate(UpdateItem item) {
		// Updates before the first showing are dropped too; the first showing's request lists them.
		if (!this.initialized)
			return;
		addOrReplaceEntry(item.getDetails());
	}

	/**
	 * Comments stay newest first. A new comment goes before the first older one, and equal
	 * timestamps go after. For example, with timestamps 30, 20 and 10, a new 25 lands where 20
	 * was.
	 */
	private void addOrReplaceEntry(CommentItem newComment) {
		for (int i = 0; i < this.size(); i++) {
			Item item = getItemAt(i);
			if (item instanceof CommentItem) {
				CommentItem comment = (CommentItem) item;

				if (newComment.getTimestamp() > comment.getTimestamp()) {
					// newer
					insertItem(newComment, i);
					return;
				}
			}
		}

		// all are newer
		addItem(newComment);
	}

	public void onListLoaded() {
		this.isLocked = false;
		repaint();
	}

	public void onItemAction(Item item) {
		if (item == moreOptionsItem) {
			settingsMenu.show((byte) 1);
		} else if (item instanceof ImageTile) {
			Main.photoScreen.showPhoto(Main.session.getImageId());
		}
	}

	public void refresh() {
		refreshCounter++;
		// The counter must pass 60, so dates refresh on every 61st call.
		if (refreshCounter > 60) {
			refreshCounter = 0;

			for (int i = 0; i < this.size(); i++) {
				if (this.getItemAt(i) instanceof CommentItem) {
					((CommentItem) this.getItemAt(i)).refreshDate();
				}
			}
			repaint();
		}
	}
}
