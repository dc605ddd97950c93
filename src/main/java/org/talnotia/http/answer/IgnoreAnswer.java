/*
 * Discards a response: the body is never read, parser returns a fresh placeholder object, and both
 * success and error do nothing.
 */
package org.talnotia.http.answer;

import android.content.Context;

public class IgnoreAnswer extends Answer<Object> {
    public IgnoreAnswer(Context context) {
        super(context);
    }

    @Override
    public Object parser(String body) {
        return new Object();
    }

    @Override
    public void onSuccess(Object result) { }

    @Override
    public void onError(Throwable ex) { }
}
