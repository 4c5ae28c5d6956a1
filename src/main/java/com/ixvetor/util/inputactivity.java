/*
 * Shows a text field pre-filled from the launching intent, limits typed characters to an allowed
 * set from the same intent, opens the soft keyboard and hands text back as the activity result.
 * Leaving through done, enter or back goes through finish, which returns the edited text. onPause
 * goes through cancel, which hides the keyboard and returns the initial value instead. Both use
 * result code 2 and clear the flag read by isInputShown.
 */
package com.ixvetor.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvetor.myteam2k25.R;

import hooks.StringDecoder;

/**
 * Activity with a hidden text field that collects text input through the soft keyboard
 * and returns it as the activity result.
 */
public class inputactivity extends Activity
{
	public static final int RETCODE = 0;
	private static final String TAG = null;
	private EditText mInput;
	private InputMethodManager mInputMethodManager;

	/**
	 * Static so isInputShown works without an instance; set only after onCreate's focus request
	 * succeeds, cleared by finish or cancel.
	 */
	private static boolean mShowInput;

	private String mInitValue;
	private String mFilters;

	static {
		StringDecoder.init(inputactivity.class, 94);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);

		mInput = this.findViewById(R.id.hidden_input);

		// Finish the activity on the done action, enter or back
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions come without a key event. Returning false still lets the
				// editor's default handling run.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && ((event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || event.getKeyCode() == KeyEvent.KEYCODE_BACK))) {
					Log.d(StringDecoder.decode(2051), StringDecoder.decode(2052));
					inputactivity.this.finish();
				}
				return false;
			}
		});

		Intent intent = getIntent();

		mInitValue = intent.getStringExtra(StringDecoder.decode(2129));
		mFilters = intent.getStringExtra(StringDecoder.decode(2130));

		mInput.setText(mInitValue);
		
		if (mInitValue != null) {
			// Puts the cursor after the initial text, and is skipped when the extra is absent.
			mInput.setSelection(mInitValue.length());
		}
		
		//
		// Deal with the supplied filter
		//
		final InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					// A null allowed set accepts everything; otherwise one disallowed character
					// replaces the whole inserted range with the decoded string, e.g. with allowed
					// 0123456789, pasting 12a rejects all three characters.
					if (mFilters != null && mFilters.indexOf(src.charAt(i)) == -1) {
						return StringDecoder.decode(2056);
					}
				}
				return null;
			}
		};
		mInput.setFilters(new InputFilter[] { filter });
		
		if (mInput.requestFocus()) {
			mInputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(StringDecoder.decode(2131));
			mInputMethodManager.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
			mShowInput = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Any pause ends the activity through cancel, so the initial value is put back as the
		// result.
		cancel();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		mShowInput = false;
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		
		// The current field text, not the initial value, goes back to the caller.
		String txt = mInput.getText().toString();
		
		bundle.putString(StringDecoder.decode(2128), txt);
		data.putExtras(bundle);
		setResult(2, data);
		super.finish();
	}

	public void cancel() {
		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
		}
		mShowInput = false;
		
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(StringDecoder.decode(2127), mInitValue);
		data.putExtras(bundle);
		setResult(2, data);
		super.finish();
	}
	
	// Whether the soft input is currently shown.
	public static boolean isInputShown() {
		return mShowInput;
	}

}
