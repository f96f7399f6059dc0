/**
 * id holds a contact's name. name holds the value looked up for it, which is sent as the mobile
 * number.
 */
class SearchEntry {
  String id;
  String name;
}
