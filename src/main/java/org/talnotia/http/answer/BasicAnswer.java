/*
 * Base for answers parsed into a BasicAnswerHolder. It keeps the context, shows the server status
 * as an error message when the status is nonzero, and shows error code 1 for any failure.
 * Subclasses supply parser().
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.network.HttpAnswer;

import io.reactivex.disposables.Disposable;

import org.talnotia.ErrorMessages;
import org.talnotia.http.holder.BasicAnswerHolder;

abstract public class BasicAnswer<T> extends HttpAnswer<BasicAnswerHolder<T>> {
    protected Context _context;

    public BasicAnswer(Context context) {
        _context = context;
    }

    public Context getContext() { return _context; }

    @Override
    public void onSuccess(BasicAnswerHolder<T> result) {
        if(!result.isSuccess()) {
            ErrorMessages.showErrorMessage(_context, result.getStatus());
        }
    }

    @Override
    public void onError(Throwable ex) {
        // Every Throwable reported here maps to code 1, the same code subclasses show when a
        // successful response carries no payload.
        ErrorMessages.showErrorMessage(_context, 1);
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }
}
