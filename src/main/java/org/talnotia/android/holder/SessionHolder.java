/*
 * Holds a session string with an integer id and an expiry time. Defaults are id -1, an empty
 * session and expiry 0 until set, and the one-argument constructor fills only the session.
 */
package org.talnotia.android.holder;

public class SessionHolder {

    private int _id = -1;
    private String _session = "";
    private long _expireTime = 0;

    public SessionHolder() {

    }

    public SessionHolder(final String session) {
        _session = session;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getSession() {
        return _session;
    }

    public void setSession(String session) {
        _session = session;
    }

    public long getExpireTime() {
        return _expireTime;
    }

    public void setExpireTime(long expireTime) {
        _expireTime = expireTime;
    }
}
