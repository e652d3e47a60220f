/*
 * Stand-in for com.gc.materialdesign.views.ButtonFloat of the MaterialDesignLibrary widget
 * library, which no package registry serves: a round, clickable button declared in layouts,
 * labelled by the layout's text.
 * Written from the app's callers only.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, 0, 0, 0);
        setDefaultProperties();
    }

    /**
     * Gives the button its look; subclasses replace it with their own background.
     */
    protected void setDefaultProperties() {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.parseColor("#1E88E5"));
        setBackground(circle);
    }
}
