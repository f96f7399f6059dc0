/**
 * Shows a friend-request message for a user name or for a contact looked up by id, then acts on
 * the user's choice through one shared listener instance. Both show methods store the target, the
 * type and the path taken in static fields, and getConfirmLabel and onConfirm read those fields
 * when the dialog reports back, so a newer prompt replaces the target of an earlier one. Types
 * that only report a state are shown as information with no callback.
 */
public final class FriendRequestPrompt implements DialogActions {
	private static FriendRequestPrompt promptListener = new FriendRequestPrompt();
	private static byte promptType;
	private static byte mode;
	private static String targetName = null;
	private static Photo targetContact = null;
	
	public static void showPrompt(String name, byte type) {
		// Mode 1 marks the name path: onConfirm then uses targetName, and targetContact is
		// cleared.
		FriendRequestPrompt.mode = 1;
		FriendRequestPrompt.targetName = name;
		FriendRequestPrompt.targetContact = null;
		FriendRequestPrompt.promptType = type;
		
		String message = null;
		
		// Type 0 shows nothing and sends the invite at once, the same call onConfirm makes for a
		// confirmed type 1. An unknown type returns with the fields already overwritten.
		switch(type) {
			case 0:
				Main.sendInvite(name, false);
				return;
			case 1:
				message = "You need to accept " + name + " as a friend.";
				break;
			case 2:
				message = "You have already sent a friend request to " + name + ".";
				break;
			case 3:
				message = "May we invite " + name + " to Friendura? They will see your friend request when they join.";
				break;
			case 4:
				message = "You have invited " + name + " to Friendura, they will see your friend request when they join.";
				break;
			case 5:
				message = "You are already friends with " + name + ".";
				break;
			default:
				return;
		}

		// Types 2, 4 and 5 go to showInfo without the listener, so confirming them never reaches
		// onConfirm.
		if(FriendRequestPrompt.promptType == 2 || FriendRequestPrompt.promptType == 4 || FriendRequestPrompt.promptType == 5) {
			OverlayScreen.showInfo("Friendura", message);
		}
		else {
			OverlayScreen.showDialog("Friendura", message, promptListener);
		}
	}
	
	public static void showContactPrompt(long uid, byte type) {
		// Mode 0 makes onConfirm send friend actions by the contact's user id instead of invites
		// by name.
		FriendRequestPrompt.mode = 0;
		FriendRequestPrompt.targetName = null;
		FriendRequestPrompt.targetContact = Photo.findById(uid);
		FriendRequestPrompt.promptType = type;
		
		String message = null;
		
		switch(type) {
			case 0:
				message = "You need to add " + targetContact.getDisplayTitle() + " as a friend before your messages will be sent.";
				break;
			case 1:
				message = "You need to accept " + targetContact.getDisplayTitle() + " as a friend before you can send them messages.";
				break;
			case 2:
				message = "Your messages will be delivered once " + targetContact.getDisplayTitle() + " accepts your friend request.";
				break;
			case 3:
				message = "May we invite " + targetContact.getDisplayTitle() + " to Friendura? They will see your message when they join.";
				break;
			case 4:
				message = "You have invited " + targetContact.getDisplayTitle() + " to Friendura, they will see your message when they join.";
				break;
			default:
				return;
		}
		
		if(FriendRequestPrompt.promptType == 2 || FriendRequestPrompt.promptType == 4) {
			OverlayScreen.showInfo("Friendura", message);
		}
		else {
			OverlayScreen.showDialog("Friendura", message, promptListener);
		}
	}

	public String getConfirmLabel() {
		// Only types 0 to 4 have a label; any other type yields null.
		switch(promptType) {
			case 0:					
				return "Add Friend";
			case 1:
				return "Accept";
			case 2:
				return "Ok";
			case 3:
				return "Invite";
			case 4:
				return "Ok";
		}
		
		return null;
	}
	
	public String getCancelLabel() {
		return "Cancel";
	}

	public void onConfirm() {
		// Types 0 and 1 both send the friend action with false and type 3 sends it with true.
		// Types 2 and 4 do nothing, because they are shown as information only.
		if(mode == 0) {
			switch(promptType) {
				case 0:					
					Main.sendFriendAction(targetContact.getUserId(), false);
					break;
				case 1:
					Main.sendFriendAction(targetContact.getUserId(), false);
					break;
				case 2:
					break;
				case 3:
					Main.sendFriendAction(targetContact.getUserId(), true);
					break;
				case 4:
					break;
			}
		}
		else if(mode == 1) {
			switch(promptType) {
				case 1:
					Main.sendInvite(targetName, false);
					break;
				case 2:
					break;
				case 3:
					Main.sendInvite(targetName, true);
					break;
				case 4:
					break;
			}
		}
	}

	public void onCancel() {
	}
}
