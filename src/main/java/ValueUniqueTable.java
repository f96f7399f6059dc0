/*
 * A Hashtable whose put first removes a key already holding the same value object, so put(a, v)
 * then put(b, v) leaves only b.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class ValueUniqueTable extends Hashtable {
    public ValueUniqueTable()
      {
        
      }

    public Object put(Object key, Object value) {
        removeByValue(value);
        return super.put(key, value);
    }
    
    private void removeByValue(Object s) {
        for(Enumeration e = super.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // This is an identity test, so an equal but separate object does not count.
            if(super.get(key) == s) {
                super.remove(key);
                return;
            }
        }
    }
    
}
