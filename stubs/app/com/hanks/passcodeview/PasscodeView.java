/*
 * Stand-in for com.hanks.passcodeview.PasscodeView, which no registry serves: written from
 * MainLogin's calls. A digit keypad that shows how many digits are typed and, when the set length
 * is reached, compares them with the local passcode and tells the listener.
 */
package com.hanks.passcodeview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodeView extends LinearLayout {

    public interface PasscodeViewListener {
        void onFail();

        void onSuccess(String number);
    }

    private final TextView dots;
    private final StringBuilder typed = new StringBuilder();
    private int passcodeLength = 4;
    private String localPasscode = "";
    private PasscodeViewListener listener;

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        dots = new TextView(context);
        dots.setTextSize(32);
        dots.setTextColor(Color.BLACK);
        dots.setGravity(Gravity.CENTER);
        addView(dots);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            final String key = keys[i];
            Button button = new Button(context);
            button.setText(key);
            button.setTextSize(24);
            button.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(key);
                }
            });
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showDots();
    }

    public PasscodeView setPasscodeLength(int length) {
        passcodeLength = length;
        showDots();
        return this;
    }

    public PasscodeView setLocalPasscode(String passcode) {
        localPasscode = passcode;
        return this;
    }

    public PasscodeView setListener(PasscodeViewListener listener) {
        this.listener = listener;
        return this;
    }

    public void clearPassword() {
        typed.setLength(0);
        showDots();
    }

    private void press(String key) {
        if (key.equals("⌫")) {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
        } else if (typed.length() < passcodeLength) {
            typed.append(key);
        }
        showDots();
        if (typed.length() == passcodeLength) {
            String number = typed.toString();
            typed.setLength(0);
            showDots();
            if (listener != null) {
                if (number.equals(localPasscode)) {
                    listener.onSuccess(number);
                } else {
                    listener.onFail();
                }
            }
        }
    }

    private void showDots() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < passcodeLength; i++) {
            text.append(i < typed.length() ? "●" : "○");
        }
        dots.setText(text);
    }
}
