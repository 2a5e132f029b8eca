/*
 * Adds nothing to AppCompatButton but the two-argument constructor that layout inflation calls.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

// the games' button, declared in layouts
public class Button_Soodex extends AppCompatButton {
    public Button_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
