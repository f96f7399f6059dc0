/**
 * An empty package-private class with no fields or methods.
 */
class SearchHelper {

}
