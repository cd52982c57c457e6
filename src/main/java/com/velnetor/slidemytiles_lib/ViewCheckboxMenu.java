/*
 * Settings row that pairs a bold white title on the left with a checkbox pushed to the right edge.
 * The title sits in a wrap-content container, and the checkbox sits in a second container that
 * fills the remaining width with right gravity. Tapping the title toggles the checkbox. setText,
 * setChecked and isChecked forward to the two child views, so callers never touch them directly.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewCheckboxMenu extends LinearLayout
{
    TextView titulo;
    CheckBox chkbox;
    SlideMyTiles mi_app;

    /**
     * Makes a tap on the title flip the checkbox just as a tap on the box would.
     */
    class click_titulo implements View.OnClickListener
    {
        public void onClick(View v)
        {
            chkbox.toggle();
        }
    }

    public ViewCheckboxMenu(Context context)
    {
        super(context);

        // Hacemos una referencia directa, para no tener que hacer el cast cada vez
        mi_app = (SlideMyTiles) context;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The same scaled margin comes from the SlideMyTiles activity on all four sides, so the
        // context must be that activity.
        lp.setMargins(mi_app.int_10_escalado_absoluto, mi_app.int_10_escalado_absoluto, mi_app.int_10_escalado_absoluto, mi_app.int_10_escalado_absoluto);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        setLayoutParams(lp);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        setClickable(true);

        LinearLayout aux1 = new LinearLayout(context);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        aux1.setLayoutParams(lp1);

        titulo = new TextView(context);
        titulo.setIncludeFontPadding(false);
        titulo.setTextColor(Color.WHITE);
        // The scaled value is applied as raw pixels.
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(16, SlideMyTiles.ESCALA_ABSOLUTA));
        titulo.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        titulo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titulo.setOnClickListener(new ViewCheckboxMenu.click_titulo());
        aux1.addView(titulo);

        LinearLayout aux2 = new LinearLayout(context);

        // Filling the width lets the right gravity push the checkbox to the far edge.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        aux2.setLayoutParams(lp2);

        aux2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        chkbox = new CheckBox(context);
        // Any checkbox label is shrunk to one pixel so that mainly the box takes space.
        chkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.0f);
        aux2.addView(chkbox);

        addView(aux1);
        addView(aux2);
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setText(int res) { titulo.setText(res); }
    public void setChecked(boolean checked) { chkbox.setChecked(checked); }
    public boolean isChecked() { return chkbox.isChecked(); }
}
