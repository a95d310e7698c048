/*
 * Immutable record of one pooled key and value, together with the session id and HTTP request
 * under which it was taken.
 */
package quararix.pool;

import javax.servlet.http.HttpServletRequest;

class MyEntry {

    private final Object key;
    private final Object value;

    private final String sessionId;

    private final HttpServletRequest request;

    MyEntry(Object key, Object value, String sessionId, HttpServletRequest request) {
        this.key = key;
        this.value = value;
        this.sessionId = sessionId;
        this.request = request;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getSessionId() {
        return sessionId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String toString() {
        return key + ":" + value;
    }

    public boolean equals(Object obj) {
        if (obj instanceof MyEntry) {
            MyEntry entry = (MyEntry) obj;
            // Keys compare by equals but values by identity, so two entries match only when they
            // hold the very same object under equal keys; anything that is not an entry never
            // matches.
            if (entry.getKey().equals(this.getKey()) && entry.getValue() == this.getValue())
                return true;
            else
                return false;
        }
        return false;
    }

}
