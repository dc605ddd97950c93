/*
 * Checks a required EditText when it loses focus. While Functions reports the field empty, it
 * shows the stored message as the field's error, and otherwise it clears the error.
 */
package org.talnotia.android.listener;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

import org.talnotia.android.Functions;

public class EditTextFocusChangeListener implements OnFocusChangeListener {
private EditText _editText;
private String _msgError;

public EditTextFocusChangeListener(EditText et, String msgError) {
	_msgError = msgError;
	_editText = et;
}

@Override
public void onFocusChange(View v, boolean hasFocus) {
	// Gaining focus changes nothing, so an error set earlier stays visible while the user edits
	// until focus leaves again.
	if (!hasFocus) {
		if (Functions.getInstance().isEmpty(_editText)) {
			_editText.setError(_msgError);
		} else {
			_editText.setError(null);
		}
	}
}
}
