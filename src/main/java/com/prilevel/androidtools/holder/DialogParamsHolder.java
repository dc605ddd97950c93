/*
 * Settings a MainDialog reads to build and report its dialog: mode, title and message texts,
 * selectable items with an initial value, button and icon resource ids, a free tag, and callbacks
 * for clicks and results. Nothing is checked or copied when set, and each holder keeps its own
 * values.
 */
package com.prilevel.androidtools.holder;

import android.content.DialogInterface;

import com.prilevel.androidtools.interfaces.DIALOG_MODE;

/**
 * What a dialog shows and whom it reports to. Every setter returns this holder for chaining. The
 * listeners cannot be parcelled, so the holder lives only in the dialog's field.
 */
public class DialogParamsHolder {

    /**
     * Null until set, in which case MainDialog.getMode falls back to the dialog's getDefault.
     */
    private DIALOG_MODE _mode;
    private String _title;
    private String _message;
    private boolean _status;
    private DialogInterface.OnClickListener _onClickListener;
    private DialogInterface.OnClickListener _itemOnClickListener;
    /**
     * The array is kept as given, so later changes to it show up in any dialog that reads this
     * holder afterwards.
     */
    private Object[] _items;
    /**
     * Typed as Object, like _tag: the dialog that reads it must know the real type and cast it.
     */
    private Object _initValue;
    private Object _tag;
    /**
     * Null unless set, so a dialog that reports a result must check it before calling.
     */
    private OnDialogResult _onDialogResult;
    /**
     * Resource ids stay at 0, Java's default, until their setters run; only getDrawableResId gives
     * 0 a meaning here.
     */
    private int _positiveResId;
    private int _negativeResId;
    private int _drawableResId;

    public DIALOG_MODE getMode() {
        return _mode;
    }

    public DialogParamsHolder setMode(DIALOG_MODE mode) {
        _mode = mode;
        return this;
    }

    public String getTitle() {
        return _title;
    }

    public DialogParamsHolder setTitle(String title) {
        _title = title;
        return this;
    }

    public String getMessage() {
        return _message;
    }

    public DialogParamsHolder setMessage(String message) {
        _message = message;
        return this;
    }

    public boolean isStatus() {
        return _status;
    }

    public DialogParamsHolder setStatus(boolean status) {
        _status = status;
        return this;
    }

    public DialogInterface.OnClickListener getOnClickListener() {
        return _onClickListener;
    }

    public DialogParamsHolder setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        _onClickListener = onClickListener;
        return this;
    }

    public DialogInterface.OnClickListener getItemOnClickListener() {
        return _itemOnClickListener;
    }

    public DialogParamsHolder setItemOnClickListener(DialogInterface.OnClickListener itemOnClickListener) {
        _itemOnClickListener = itemOnClickListener;
        return this;
    }

    public Object[] getItems() {
        return _items;
    }

    public DialogParamsHolder setItems(Object[] items) {
        _items = items;
        return this;
    }

    public Object getInitValue() {
        return _initValue;
    }

    public DialogParamsHolder setInitValue(Object initValue) {
        _initValue = initValue;
        return this;
    }

    public Object getTag() {
        return _tag;
    }

    public DialogParamsHolder setTag(Object tag) {
        _tag = tag;
        return this;
    }

    public OnDialogResult getOnDialogResult() {
        return _onDialogResult;
    }

    public DialogParamsHolder setOnDialogResult(OnDialogResult onDialogResult) {
        _onDialogResult = onDialogResult;
        return this;
    }

    public int getPositiveResId() {
        return _positiveResId;
    }

    public DialogParamsHolder setPositiveResId(int positiveResId) {
        _positiveResId = positiveResId;
        return this;
    }

    public int getNegativeResId() {
        return _negativeResId;
    }

    public DialogParamsHolder setNegativeResId(int negativeResId) {
        _negativeResId = negativeResId;
        return this;
    }

    /**
     * 0 means unset, and the dialog then uses its own icon.
     */
    public int getDrawableResId() {
        return _drawableResId;
    }

    public DialogParamsHolder setDrawableResId(int drawableResId) {
        _drawableResId = drawableResId;
        return this;
    }

    /**
     * Result of a dialog that returns a value, reported with the dialog's mode.
     */
    public interface OnDialogResult {
        /**
         * value is an Object whose real type depends on the dialog, and mode tells the receiver
         * which dialog answered, so one listener can serve several dialogs.
         */
        void showResult(DIALOG_MODE mode, Object value);

        /**
         * Signals that the dialog of this mode closed without a value.
         */
        void cancel(DIALOG_MODE mode);
    }
}
