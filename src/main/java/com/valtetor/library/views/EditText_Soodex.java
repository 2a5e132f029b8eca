package com.valtetor.library.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

// the games' text field, declared in layouts
public class EditText_Soodex extends AppCompatEditText {
    /**
     * The two-argument constructor lets layouts inflate it.
     */
    public EditText_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
