/*
 * Stand-in for com.allen.library.SuperTextView, which no registry here serves: a row that shows its
 * android:text beside a real Switch, with only the members that MainActivity calls.
 */
package com.allen.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class SuperTextView extends LinearLayout {
    private final Switch switchView;

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView label = new TextView(context);
        label.setText(a.getText(0));
        a.recycle();
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switchView = new Switch(context);
        addView(switchView);
    }

    public void setSwitchIsChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean getSwitchIsChecked() {
        return switchView.isChecked();
    }

    public SuperTextView setOnSuperTextViewClickListener(final OnSuperTextViewClickListener listener) {
        setOnClickListener(v -> listener.onClickListener(this));
        return this;
    }

    public SuperTextView setSwitchCheckedChangeListener(final OnSwitchCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener::onCheckedChanged);
        return this;
    }

    public interface OnSuperTextViewClickListener {
        void onClickListener(SuperTextView superTextView);
    }

    public interface OnSwitchCheckedChangeListener {
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
    }
}
