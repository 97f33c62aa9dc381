// Stand-in for Material Components' MaterialButton (served only from Google's repository): a plain
// Button that layouts inflate; its look comes from the app's button styles.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
