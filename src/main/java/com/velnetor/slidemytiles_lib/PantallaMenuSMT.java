/*
 * Lays out a vertical screen with an animated logo on top and a ViewFlipper below whose two
 * containers take turns holding menus. muestra_menu puts the new menu in the hidden slot, freezes
 * both menus and flips with out and in animations; when the in animation ends, the old slot is
 * cleared and flip_actual moves to the new one. A Timer on its own thread runs every 40 ms,
 * stepping the current menu's border animation and the logo's letter animation. A Handler applies
 * freeze and unfreeze messages to the shared congelar flag and to the current menu. If either
 * nine-patch bitmap fails to load, the constructor returns early and builds nothing, leaving no
 * handler and no timer.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PantallaMenuSMT extends LinearLayout {


	/**
	 * Two slots indexed by flip_actual: the current slot holds the visible menu and the other one
	 * receives the next menu.
	 */
	BaseMenuSMT[] ll_menu = new BaseMenuSMT[2];
	LinearLayout[] exterior = new LinearLayout[2];
	/**
	 * Alternates 0, 1, 0 and only changes when an in animation ends.
	 */
	int flip_actual = 0;
	
	BaseMenuSMT menu_actual;

	SlideMyTiles mi_app;

	ViewFlipper caja_menu;	
	
	Animation anim_in;
	Animation anim_out;
		

	NinePatch np_borde_menu;	
	NinePatch np_fondo_menu;

	Bitmap bm_borde_menu;	
	Bitmap bm_fondo_menu;
	

	ImageViewLogo iv_logo;
	
	TimerTask tt;
	Timer t;	
	
	/**
	 * While true, paso_animacion_logo neither moves letters nor requests a redraw.
	 */
	boolean congelar = false;
	/**
	 * True from the start of a flip until the in animation ends.
	 */
	boolean cambiando_menu = false;
	
	final static int MSG_CONGELAR = 0;
	final static int MSG_DESCONGELAR = 1;
	
	Handler handler;

	public PantallaMenuSMT(Context context) {
		super(context);		
		mi_app = (SlideMyTiles) context;
		
		bm_borde_menu = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.menu_borde, true);
		
		// Returning here leaves the view without children, handler or timer.
		if (bm_borde_menu == null) return;
		
		np_borde_menu = new NinePatch(bm_borde_menu, bm_borde_menu.getNinePatchChunk(), null);
		
		bm_fondo_menu = mi_app.bitmap_de_recurso_sin_escalar(R.drawable.menu_fondo_y_sombra, true);
		
		if (bm_fondo_menu == null) return;
		
		np_fondo_menu = new NinePatch(bm_fondo_menu, bm_fondo_menu.getNinePatchChunk(), null);

		
		
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		setOrientation(LinearLayout.VERTICAL);	
		
		iv_logo = new ImageViewLogo(context);
		iv_logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv_logo.setImageResource(R.drawable.logo);		

		// A Handler built without a Looper binds to the constructing thread's looper, so messages
		// sent from other threads take effect on that thread.
		handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {		    	
		    	
		    	switch (msg.what) {
		    	
		    		case MSG_CONGELAR:
		    			congelar = true;		    			
		    			// Swallows the failure when the current slot is still empty.
		    			try {
		    				ll_menu[flip_actual].congelar = true;		    			
		    			} catch(Exception e) {}
		    			break;
		    			
		    		case MSG_DESCONGELAR:
		    			congelar = false;
		    			try {
		    				ll_menu[flip_actual].congelar = false;
		    				// Unfreezing also turns size-change handling back on, whereas freezing
		    				// leaves that flag unchanged.
		    				ll_menu[flip_actual].ignorar_size_changed = false;
		    			} catch(Exception e) {}
		    			break;
		    	}		    	
		    }
		};
		
		addView(iv_logo);
		
		
		caja_menu = new ViewFlipper(context);
		caja_menu.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		
		exterior[0] = new LinearLayout(context);
		exterior[0].setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));	
		exterior[0].setGravity(Gravity.CENTER);
		
		exterior[1] = new LinearLayout(context);
		exterior[1].setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));	
		exterior[1].setGravity(Gravity.CENTER);
		
		// The containers become flipper children 0 and 1, matching the indexes of exterior and
		// ll_menu.
		caja_menu.addView(exterior[0]);
		caja_menu.addView(exterior[1]);
		
		addView(caja_menu);

 
		tt = new TimerTask() {				
			
			@Override
			public void run() {		
				// Runs on the timer thread; each step has its own try so a failure in the menu
				// step still lets the logo step run.
				try {				
					if (ll_menu[flip_actual].iniciado) ll_menu[flip_actual].paso_animacion_borde();
				} catch (Exception e) {}
				try {					
					if (iv_logo.iniciado) iv_logo.paso_animacion_logo();
				} catch (Exception e) {}
			}
		};			
		
		t = new Timer();
		// No initial delay and a 40 ms period, which gives 25 steps per second.
		t.schedule(tt, 0, 40);		

	}	
	
	public void muestra_menu(BaseMenuSMT menu, boolean descongelar_despues) {
		// The slot not currently shown, e.g. 0 becomes 1 and 1 becomes 0.
		final int new_flip = (flip_actual + 1) % 2;
		
		congelar = true;
		
		if (ll_menu[0] != null) {
			ll_menu[0].congelar = true;		
			ll_menu[0].ignorar_size_changed = true;
		}

		
		if (ll_menu[1] != null) {
			ll_menu[1].congelar = true;			
			ll_menu[1].ignorar_size_changed = true;
		}

		
		anim_out = AnimationUtils.loadAnimation(mi_app.getApplicationContext(),
                R.anim.hyperspace_out_to_back);
		
		anim_in = AnimationUtils.loadAnimation(mi_app.getApplicationContext(),
                R.anim.hyperspace_in_from_back);
		
		// The incoming menu waits 1000 ms so the outgoing one animates away first.
		anim_in.setStartOffset(1000);
		
		anim_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if ( ll_menu[new_flip] != null ) {
					// The new menu stays frozen and keeps ignoring size changes unless
					// descongelar_despues is true.
					ll_menu[new_flip].congelar = !descongelar_despues;
					ll_menu[new_flip].ignorar_size_changed = !descongelar_despues;
				}
				congelar = !descongelar_despues;
				// Must run before flip_actual is reassigned, because it clears the old slot.
				ll_menu[flip_actual] = null;
				exterior[flip_actual].removeAllViews();
				flip_actual = new_flip;
				cambiando_menu = false;
				menu.activado = true;
			}
		});
		
		caja_menu.setOutAnimation(anim_out);
		caja_menu.setInAnimation(anim_in);		
		
		ll_menu[new_flip] = menu;		
		
		exterior[new_flip].removeAllViews();
		
		// A view can have only one parent, so the menu is detached from any earlier container; a
		// failed cast or other error is ignored.
		try {
			LinearLayout parent = (LinearLayout) ll_menu[new_flip].getParent();
			if (parent != null) parent.removeAllViews();
		} catch (Exception e) {}
		
		exterior[new_flip].addView(ll_menu[new_flip]);		

		// Freezing again also covers the new menu, which now sits in a slot.
		if (ll_menu[0] != null) {
			ll_menu[0].congelar = true;
			ll_menu[0].ignorar_size_changed = true;
		}
		
		if (ll_menu[1] != null) {
			ll_menu[1].congelar = true;
			ll_menu[1].ignorar_size_changed = true;
		}

		cambiando_menu = true;
		// Both branches move to child new_flip: from child 1 showPrevious reaches child 0, and
		// from child 0 showNext reaches child 1.
		if (flip_actual == 1) caja_menu.showPrevious();
		else caja_menu.showNext();
		
		// Updated at once, while flip_actual only changes when the animation ends.
		menu_actual = menu;
	}
	
	/**
	 * Draws 13 letter bitmaps in a row, each shifted down by py percent of one letter step, and
	 * moves one letter at a time between top (0) and bottom (100).
	 */
	class ImageViewLogo extends ImageView {

		Bitmap[] letra = new Bitmap[13];
		
		/**
		 * Entries 0 to 12 belong to the letters; entry 13 is never drawn.
		 */
		int[] py = new int[13+1];
		
		int ancho, px;
		
		/**
		 * Moving from 0 to 100 takes 9 ticks: after 8 ticks the value is 96, and the 9th tick
		 * gives 108, which is clamped to 100.
		 */
		int paso = 12;
		
		int i;
		
		boolean iniciado = false;
		
		float escala;
		
		Bitmap lite;
		
		int signo;
		
		int margen_x = mi_app.int_10_escalado_absoluto;
		
		Random rnd = new Random();
		
		int pieza_activa;
		/**
		 * Starts at -1 so the first random pick has no restriction.
		 */
		int ultima_pieza = -1;

		public ImageViewLogo(Context context) {
			super(context);
			
			if (SlideMyTiles.SMPNST) {
				lite = mi_app.bitmap_de_recurso(R.drawable.lite, true);
			}

			letra[0] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_1, true);
			if (letra[0] == null) return;			
			
			letra[1] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_2, true);
			if (letra[1] == null) return;
			
			letra[2] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_3, true);
			if (letra[2] == null) return;			
			
			letra[3] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_4, true);
			if (letra[3] == null) return;			
			
			letra[4] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_5, true);
			if (letra[4] == null) return;			
			
			letra[5] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_6, true);
			if (letra[5] == null) return;			
			
			letra[6] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_7, true);
			if (letra[6] == null) return;			
			
			letra[7] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_8, true);
			if (letra[7] == null) return;			
			
			letra[8] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_9, true);
			if (letra[8] == null) return;			
			
			letra[9] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_10, true);
			if (letra[9] == null) return;			
			
			letra[10] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_11, true);
			if (letra[10] == null) return;			
			
			letra[11] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_12, true);
			if (letra[11] == null) return;			
			
			letra[12] = mi_app.bitmap_de_recurso(R.drawable.logo_letra_13, true);
			if (letra[12] == null) return;
			
			
			// Splits the screen width minus both margins into 13 columns, e.g. (720 - 2*15) / 13 =
			// 53.
			ancho = (mi_app.screen_width_pantalla - margen_x*2) / 13;
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					margen_x*2 + ancho*2 - mi_app.int_1_escalado_absoluto);
			
			setLayoutParams(lp);
			
			
			resiza_bitmaps();
		}

		
		public void inicia_p() {			
			
			for (i=0; i<13; i++) {
				// Even letters start at the top and odd ones at the bottom.
				py[i] = (i%2)*100;
			}
			
			pieza_activa = rnd.nextInt(13);
			
			if (py[pieza_activa] == 100)
				signo = -1;
			else
				signo = 1;
			
			iniciado = true;
		}
		
		
		public void resiza_bitmaps() {
			
			// Centers the 13 columns, e.g. (720 - 53*13) / 2 = 15; ancho then grows by one unit so
			// neighbouring letters overlap, because drawing advances by ancho minus that unit.
			margen_x = (mi_app.screen_width_pantalla - ancho*13) / 2;
			ancho += mi_app.int_1_escalado_absoluto;

			if (SlideMyTiles.SMPNST) {				
				// The lite badge is three columns wide and one and a half columns tall.
				lite = mi_app.crear_bitmap_sin_escalar(lite, null, ancho*3, (int) (ancho*1.5), true);
			}

			letra[0] = mi_app.crear_bitmap_sin_escalar(letra[0], null, ancho, ancho, true);
			if (letra[0] == null) return;			
			
			letra[1] = mi_app.crear_bitmap_sin_escalar(letra[1], null, ancho, ancho, true);
			if (letra[1] == null) return;
			
			letra[2] = mi_app.crear_bitmap_sin_escalar(letra[2], null, ancho, ancho, true);
			if (letra[2] == null) return;			
			
			letra[3] = mi_app.crear_bitmap_sin_escalar(letra[3], null, ancho, ancho, true);
			if (letra[3] == null) return;			
			
			letra[4] = mi_app.crear_bitmap_sin_escalar(letra[4], null, ancho, ancho, true);
			if (letra[4] == null) return;			
			
			letra[5] = mi_app.crear_bitmap_sin_escalar(letra[5], null, ancho, ancho, true);
			if (letra[5] == null) return;			
			
			letra[6] = mi_app.crear_bitmap_sin_escalar(letra[6], null, ancho, ancho, true);
			if (letra[6] == null) return;			
			
			letra[7] = mi_app.crear_bitmap_sin_escalar(letra[7], null, ancho, ancho, true);
			if (letra[7] == null) return;			
			
			letra[8] = mi_app.crear_bitmap_sin_escalar(letra[8], null, ancho, ancho, true);
			if (letra[8] == null) return;			
			
			letra[9] = mi_app.crear_bitmap_sin_escalar(letra[9], null, ancho, ancho, true);
			if (letra[9] == null) return;			
			
			letra[10] = mi_app.crear_bitmap_sin_escalar(letra[10], null, ancho, ancho, true);
			if (letra[10] == null) return;			
			
			letra[11] = mi_app.crear_bitmap_sin_escalar(letra[11], null, ancho, ancho, true);
			if (letra[11] == null) return;			
			
			letra[12] = mi_app.crear_bitmap_sin_escalar(letra[12], null, ancho, ancho, true);
			if (letra[12] == null) return;

		}

		
		public synchronized void paso_animacion_logo() {
			
			if (congelar || !iniciado) return;
			
			// The timer thread calls this, and it is synchronized with onDraw so positions do not
			// change halfway through a draw.
			py[pieza_activa] += paso*signo;
			
			boolean m_cambiar = false;
			
			// Clamps at either end, e.g. 96 + 12 = 108 becomes 100 and triggers a change.
			if (py[pieza_activa] > 100) {
				py[pieza_activa] = 100;
				m_cambiar = true;				
			} else if (py[pieza_activa] < 0) {
				py[pieza_activa] = 0;
				m_cambiar = true;
			}
			
			if (m_cambiar) {
				
				// index 13 is an extra slot that acts as a pause between letter moves
				if (pieza_activa < 13) {
					// Slot 13 also moves from end to end in 9 ticks, which gives a pause of about
					// 360 ms.
					pieza_activa = 13;
				} else {
					int n;
					// Redraws until the pick differs from the previous letter, so the same letter
					// never moves twice in a row.
					do {
						n = rnd.nextInt(13);
					} while (n == ultima_pieza);
					pieza_activa = n;
					ultima_pieza = n;
				}
				
				// The new piece moves toward the end opposite the one it rests at.
				if (py[pieza_activa] == 100)
					signo = -1;
				else
					signo = 1;
				
			}
			
			// postInvalidate is used because this runs off the UI thread.
			postInvalidate();
			
		}
		
		
		@Override
		public synchronized void onDraw(Canvas canvas) {
			
			// Positions are set on the first draw, so the timer leaves the logo alone until it has
			// been drawn once.
			if (!iniciado) inicia_p();
			
			px = margen_x;
			
			for (i=0; i<13; i++) {				
				
				// y = margen + (ancho - unit) * py / 100, e.g. 15 + 53 * 50 / 100 = 41 for a
				// letter halfway.
				canvas.drawBitmap(letra[i], px, margen_x + ((ancho - mi_app.int_1_escalado_absoluto) * py[i] / 100), null);
				px += ancho - mi_app.int_1_escalado_absoluto;
				
			}
			
			if (SlideMyTiles.SMPNST) {
				// Places the badge so its right edge sits half a column past the last letter's x,
				// at three quarters of a column below the margin.
				canvas.drawBitmap(lite, px + ancho/2 - lite.getWidth(), (int)(margen_x + ancho*0.75),null);
			}
		}

	}
	
}
