/*
 * Provides the shared frame for the app's menu dialogs. The constructor builds an empty content
 * area (mContenido) inside a frame (mMarcoDialogo). onCreate wraps them, with an optional marquee
 * title above, in a full-screen layout that animates in over a dimmed screen. Subclasses fill
 * mContenido after calling super.onCreate and close through cierra_dialogo, which plays an exit
 * animation and runs a callback one second later. The Context must be a SlideMyTiles, whose
 * scaling helpers size the title.
 */
package com.velnetor.slidemytiles_lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class BaseDialogoMenus extends Dialog {

    LinearLayout mContenido;
	LinearLayout mMarcoDialogo;
	String mTitulo;
	SlideMyTiles mi_app;
	Context mContext;
	/**
	 * Used by toque_boton to clear the press tint. It stays null in this class, so a subclass must
	 * assign it before any button using toque_boton is touched.
	 */
	Handler handler_d;
	boolean saliendo = false; // evita cerrar el dialogo dos veces
	public BaseDialogoMenus(Context context, int theme, String titulo){
	    super(context, theme);
	    mi_app = (SlideMyTiles)context;
	    mContext = context;
	    mTitulo = titulo;
	    mContenido = new LinearLayout(mContext);
	    mContenido.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    mContenido.setGravity(Gravity.CENTER);
	    mMarcoDialogo = new LinearLayout(mContext);
	    mMarcoDialogo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    mMarcoDialogo.setGravity(Gravity.CENTER);
	    // Back and outside taps do not cancel the dialog by themselves, which leaves subclasses to
	    // route them through cierra_dialogo.
	    setCancelable(false);
	}

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // oscurece lo que queda detras del dialogo
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.7f;
		LinearLayout ll_ext = new LinearLayout(mContext);
		ll_ext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll_ext.setGravity(Gravity.CENTER);
		// titulo opcional.
		if (mTitulo != null) {
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_ABSOLUTA));
			tvlp.setMargins(0, 0, 0, mi_app.int_8_escalado_absoluto);
			TextView titulo = new TextView(mContext);
			titulo.setLayoutParams(tvlp);
			titulo.setTextColor(0xFFFFFFFF);
			titulo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			titulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi_app.escalar_dpi(14, SlideMyTiles.ESCALA_ABSOLUTA));
			titulo.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			titulo.setSingleLine();
			titulo.setShadowLayer(mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, mi_app.int_1_escalado_absoluto, 0xFF000000);
			titulo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titulo.setMarqueeRepeatLimit(-1); // infinito
			// Marquee text only scrolls while the view has focus, so the title must be focusable
			// in touch mode.
			titulo.setFocusableInTouchMode(true);
			titulo.setPadding(0, 0, 0, 0);
			titulo.setText(mTitulo);
			// Added before mContenido, so the title sits above the content in the vertical frame.
			mMarcoDialogo.addView(titulo);
		}
        Drawable fondo =  mContext.getResources().getDrawable(R.drawable.dialogo);
        // Alpha 240 of 255 leaves the frame background slightly translucent.
        fondo.setAlpha(240);
        mMarcoDialogo.setBackgroundDrawable(fondo);
        mMarcoDialogo.setOrientation(LinearLayout.VERTICAL);
        mMarcoDialogo.addView(mContenido);
        ll_ext.addView(mMarcoDialogo);
        LayoutAnimationController anim1 = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_hyperspace_in_from_back);
        // The layout animation plays when ll_ext first lays out its children, which gives the
        // entry effect.
        ll_ext.setLayoutAnimation(anim1);
        setContentView(ll_ext);
	  }
	  /**
	   * Closes at most once per instance: saliendo is set on the first call and never cleared, so
	   * later calls do nothing and their runnable never runs. r must be non-null. It runs about
	   * 1000 ms later, right after dismiss(), on the Timer's background thread rather than the UI
	   * thread.
	   */
	  public void cierra_dialogo(final Runnable r){
	      if (!saliendo){
	          saliendo = true;
	          Animation animation =AnimationUtils.loadAnimation(mContext, R.anim.hyperspace_out_to_back);
	          mMarcoDialogo.startAnimation(animation);
	          mMarcoDialogo.setVisibility(View.GONE);
	          final Timer t = new Timer();
	            TimerTask tt = new TimerTask(){
	                @Override
	                public void run() {
	                    // Cancelling inside the task ends the Timer thread after this single run.
	                    t.cancel();
	                    dismiss();
	                    r.run();
	                    }
	                };
	            t.schedule(tt, 1000);//longitud total de la transicion.
	        }
	    }
	  /**
	   * Closes with the exit animation and an empty callback, for callers that need nothing done
	   * afterwards.
	   */
	  public void cierra_sin_hacer_nada(){
	      final Runnable r = new Runnable(){
	          public void run(){
	          }
	      };
	      cierra_dialogo(r);
	  }

      // aclara el boton brevemente al pulsarlo
      public class toque_boton implements View.OnTouchListener {
          /**
           * Casts v to ImageButton, so attach this only to ImageButtons. On ACTION_DOWN it lays a
           * half-transparent white (alpha 128) over the image and removes it 250 ms later through
           * handler_d. Returning false leaves the event unconsumed, so the click listener still
           * fires.
           */
          public boolean onTouch(View v, MotionEvent event) {
                final ImageButton ib = (ImageButton) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ib.setColorFilter(Color.argb(128, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                    final Runnable r = new Runnable() {
                        public void run() {
                            ib.setColorFilter(null);
                        }
                    };
                    handler_d.postDelayed(r, 250);
                }
                return false;
            }
        }

}
