package com.renralia.stream;

/**
 * A key for a notification. We could find a notification by this key. Either the key is set or some
 * of the fields are set
 */
public class NotificationKey {
    public String packageName;
    public int id;
    public String tag;
    public String key;

    public NotificationKey(String packageName, int id, String tag, String key) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.key = key;
    }

    /**
     * A null packageName here matches any package. When this key's string key is set, only that is
     * compared. Otherwise id must be equal, and tag must be equal with null matching only null.
     * The argument must not be null.
     */
    public boolean matches(NotificationKey key) {
        boolean ret = false;
        if (packageName == null || packageName.equals(key.packageName)) {
            if (this.key != null) {
                ret = this.key.equals(key.key);
            } else {
                ret = this.id == key.id && (this.tag == null ? key.tag == null : this.tag.equals(key.tag));
            }
        }
        return ret;
    }
}
