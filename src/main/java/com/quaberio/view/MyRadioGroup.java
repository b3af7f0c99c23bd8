/*
 * Groups RadioButtons at any depth under this layout. After inflation, findButtons walks the tree
 * once and attaches one shared listener to each button. That listener unchecks the rest and
 * reports the checked id.
 */
package com.quaberio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group whose RadioButtons may sit inside other layouts (for example next to a badge):
 * checking one button unchecks the others and tells the listener the checked id.
 */
public class MyRadioGroup extends LinearLayout {
	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener mOnCheckedChangeListener;
	private List<RadioButton> mButtons = new ArrayList<RadioButton>();

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Buttons are collected only here, so buttons added in code after inflation are not part
		// of the group.
		findButtons(this);
	}

	private void findButtons(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof RadioButton) {
				mButtons.add((RadioButton) child);
				((RadioButton) child).setOnCheckedChangeListener(mButtonListener);
			} else if (child instanceof ViewGroup) {
				// Depth-first, so buttons are grouped in layout order however deeply they are
				// nested.
				findButtons((ViewGroup) child);
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener mButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the other buttons below calls back here with isChecked false, which this
			// return stops.
			if (!isChecked) {
				return;
			}
			for (RadioButton button : mButtons) {
				if (button != buttonView) {
					button.setChecked(false);
				}
			}
			if (mOnCheckedChangeListener != null) {
				// Also fires for setChecked(true) from code, and gives View.NO_ID for a button
				// without an id.
				mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, buttonView.getId());
			}
		}
	};
}
