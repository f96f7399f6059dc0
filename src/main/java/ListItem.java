public class ListItem extends BaseItem2 {
    protected long photoId;
    private int itemType;
    
    public ListItem(String id, String status, String name, String statusDesc, String age, String distance, String photoId, int itemType, String detail) {
        super(id, status, name, statusDesc, age, distance, detail);
        // photoId must be numeric text; Long.parseLong throws NumberFormatException otherwise.
        this.photoId = Long.parseLong(photoId);
        this.itemType = itemType;
        // Both known types use the portrait; any other type leaves the image as the base class set
        // it.
        switch(itemType) {
            case 0:
                getItem().setImage(ImageBank.portrait);
                break;
            case 1:
                getItem().setImage(ImageBank.portrait);
                break;
        }
        getItem().commandLabel = "View";
    }
    
 
    public long getPhotoId() {
        return photoId;
    }

    /**
     * Items owned by the contacts store go to invite selection by key; all others open in the
     * media store.
     */
    public void onSelect(Item item) {
        if(item.owner == Main.contactsStore) {
            Main.inviteStore.selectItem(this.getKey());
        } else {
            Main.mediaStore.openItem(this);
        }
      
    }
}
