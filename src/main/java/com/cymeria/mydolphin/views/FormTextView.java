/*
 * A TextView that, when inflated from layout XML, replaces its starting text with the
 * NetworkManager translation of that text. The other two constructors keep the text as given, and
 * the TextWatcher callbacks add nothing beyond the superclass behaviour.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cymeria.mydolphin.data.NetworkManager;

public class FormTextView extends TextView implements TextWatcher {

	public FormTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public FormTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor's preview, the NetworkManager singleton is not fetched and no
		// translation is done.
		if (!isInEditMode()) {
			NetworkManager networkManager = NetworkManager.getInstance(context);
			if(getText().toString().contains("Mon")){
				System.out.println("");
			}
			// Translation runs once, at construction; text set later through setText is shown
			// untranslated.
			this.setText(networkManager.translateString(this.getText()
					.toString()));
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);

	}

	public FormTextView(Context context) {
		super(context);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	

}
