/**
 * Lists two items, "Add from Phone Book" and "Add by Number", each with an "Add" action that
 * reports back to this menu through onItemAction. The phone book item shows the screen returned by
 * Defaults.getInstance((byte) 1). The number item shows an AddFriendScreen that the constructor
 * builds once and that is reused on each later choice.
 */
public class AddFriendsMenu extends OverlayScreen implements ItemActionListener
{
    private AddFriendScreen inviteSender;
    private ImageLabelItem addPhoneBookItem;
    private ImageLabelItem addByNumberItem;

    public AddFriendsMenu()
    {
        super("Friends", true, false);
        inviteSender = new AddFriendScreen();

        addPhoneBookItem = new ImageLabelItem("Add from Phone Book", ImageBank.phoneBook, "Add friends from your phone book to see each other's updates.", this);

        addPhoneBookItem.actionLabel = "Add";
        addItem(addPhoneBookItem);


        addByNumberItem = new ImageLabelItem("Add by Number", ImageBank.mobilePhone, "Add a friend by their moble number to see each other's updates.", this);

        addByNumberItem.actionLabel = "Add";
        addItem(addByNumberItem);
    }

    public void onItemAction(Item sender)
    {
        if (sender == addPhoneBookItem)
            Defaults.getInstance((byte) 1).show();

        else if (sender == addByNumberItem)
            inviteSender.show();

    }
}
