/**
 * contactName holds a contact's name. mobileNumber holds the value looked up for it, which is sent
 * as the mobile number.
 */
class SearchEntry {
  String contactName;
  String mobileNumber;
}
