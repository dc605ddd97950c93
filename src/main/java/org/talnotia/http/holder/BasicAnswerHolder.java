/*
 * Generic response wrapper with an event name, an integer status and a typed payload. Status 0
 * counts as success and any other value is an error code.
 */
package org.talnotia.http.holder;

public class BasicAnswerHolder<T> {
    private String _event;
    private int _status;
    private T _data;

    public BasicAnswerHolder() { }

    public String getEvent() { return _event; }

    public int getStatus() { return _status; }

    public T getData() { return _data; }

    public BasicAnswerHolder(int status, T data) {
        _status = status;
        _data = data;
    }

    public boolean isSuccess() {
        return (_status == 0);
    }
}
