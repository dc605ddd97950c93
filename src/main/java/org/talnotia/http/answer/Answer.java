/*
 * Base for answers whose parsed type is not wrapped in BasicAnswerHolder. It keeps the context for
 * subclasses, and unless a subclass overrides them it ignores errors and subscriptions.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.network.HttpAnswer;

import io.reactivex.disposables.Disposable;

abstract class Answer<T> extends HttpAnswer<T> {
    private Context _context;

    public Answer(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    @Override
    public void onError(Throwable ex) { }

    @Override
    public void onSubscribe(Disposable disposable) { }
}
