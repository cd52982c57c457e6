/*
 * Shows a dialog where red, green and blue sliders and a blend slider pick a frame tint, previewed
 * on a small frame image. The constructor builds the untinted preview from corner, edge and centre
 * bitmaps, then sets up a UI handler and a worker thread. onCreate loads the sliders from the
 * stored colour and tints once on the UI thread. After that, each slider change turns the bars
 * into col_r, col_g, col_b and col_pm and signals the worker, which tints through filtro_tinte and
 * posts back so the UI thread can show the result. OK reports the new values; cancel and back
 * report the values read at construction.
 */
package com.velnetor.slidemytiles_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class DialogoColorMarco extends BaseDialogoMenus {
	
	
	/**
	 * Worker that tints off the UI thread; it is created in the constructor but only started on
	 * the first slider change.
	 */
	mi_tipo_thread thread; 
	
	BitmapFactory.Options bmp_options = null;
	
	/**
	 * Message code used both to ask the worker for a tint and for the worker to tell the UI
	 * handler that the result is ready.
	 */
	static final int TINTAR = 1;
	
	private LinearLayout preview_ll;
	private Bitmap preview_bmp;
	private ProgressBar preview_pb;
	
	private SeekBar barra_r;
	private SeekBar barra_g;
	private SeekBar barra_b;
	private SeekBar barra_pm; // Barra Modo Mezcla

	private ImageButton btn_ok;
	private ImageButton btn_cancel;
	
	int col_r;  // Colores resultantes de la traduccion de las barras.
	int col_g;
	int col_b;
	int col_pm;

	/**
	 * Frame colour and blend value read from mi_app when the dialog is built; they seed the
	 * sliders and are returned unchanged when the dialog is cancelled.
	 */
	int mColActual;

	int mPMActual;
	
	private ReadyListener readyListener;
	
	/**
	 * Callback that receives the colour, the blend value and whether the user accepted; on cancel
	 * it gets the starting values back.
	 */
	public interface ReadyListener {
        public void ready(int color, int pm, boolean aceptado);
    }
	
	public DialogoColorMarco (Context context, int theme, ReadyListener readyListener) {

		super(context, theme, context.getResources().getString(R.string.color_marco));

		mColActual = mi_app.color_marco;
		mPMActual = mi_app.color_marco_pm;
		
		// Creamos el bitmap teselado
		preview_bmp = mi_app.crear_bitmap(
				null,
				null,
				mi_app.escalar_dpi(100, SlideMyTiles.ESCALA_ABSOLUTA),
				mi_app.escalar_dpi(60, SlideMyTiles.ESCALA_ABSOLUTA), 
				true
			);
		
		// Pieces are drawn in order, each only if its bitmap loaded. A null at any step skips
		// every later step; the listener, handler and thread are set up after them all.
		if (preview_bmp != null) {
			
	    	// Drawing through cv writes straight into preview_bmp, which stays the untinted source
	    	// for every later tint.
	    	Canvas cv = new Canvas(preview_bmp);
	    	Paint p = new Paint();
	    	
	    	BitmapShader shader;
	    	Canvas aux_cv;
	    	Bitmap aux_bmp;
	    	
			// Each corner is drawn flush in its corner of the preview, offset by the preview size
			// minus the corner's own size.
			aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_tl,true);
			if (aux_bmp != null) {
		    	cv.drawBitmap(aux_bmp, 0,0,null);
		    	// The top-left corner's width and height size every edge strip and the centre
		    	// area, so the other corner images are expected to match it.
		    	int ancho = aux_bmp.getWidth();  // Guardo los anchos y altos para usar los bmp,
		    	int alto = aux_bmp.getHeight();  // y luego liberarlo.
				aux_bmp.recycle();
			
				aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_tr,true);
				if (aux_bmp != null) {
			    	cv.drawBitmap(aux_bmp, preview_bmp.getWidth()-aux_bmp.getWidth(),0,null);
					aux_bmp.recycle();
	
					aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_bl,true);
					if (aux_bmp != null) {
				    	cv.drawBitmap(aux_bmp, 0, preview_bmp.getHeight() - aux_bmp.getHeight(),null);
						aux_bmp.recycle();
			
						aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_br,true);
						if (aux_bmp != null) {
					    	cv.drawBitmap(aux_bmp, preview_bmp.getWidth()-aux_bmp.getWidth(), preview_bmp.getHeight() - aux_bmp.getHeight(),null);
							aux_bmp.recycle();
					    	
							aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_tc,true);
							if (aux_bmp != null) {
								// The edge image becomes a repeating shader. The strip is filled
								// from its own origin in a separate bitmap and then copied in, so
								// the tiling starts at the strip's edge rather than at the
								// preview's origin.
								shader = new BitmapShader(aux_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								p.setShader(shader);
								
								// The top strip spans the gap between the two corners: on a 150 px
								// wide preview with 20 px corners it is 110 px wide and is drawn
								// at x = 20.
								aux_bmp = mi_app.crear_bitmap(null, null, preview_bmp.getWidth() - ancho*2, alto, true);
								if (aux_bmp != null) {
									aux_cv = new Canvas(aux_bmp);
									aux_cv.drawRect(0,0,aux_bmp.getWidth(),aux_bmp.getHeight(),p);
									cv.drawBitmap(aux_bmp, ancho, 0,null);
									aux_bmp.recycle();
									
									aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_bc,true);
									if (aux_bmp != null) {
										shader = new BitmapShader(aux_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
										p.setShader(shader);
										
										aux_bmp = mi_app.crear_bitmap(null, null, preview_bmp.getWidth() - ancho*2, alto, true);
										if (aux_bmp != null) {
											aux_cv = new Canvas(aux_bmp);
											aux_cv.drawRect(0,0,aux_bmp.getWidth(),aux_bmp.getHeight(),p);
											// The bottom strip has the same size and sits alto
											// pixels above the bottom edge.
											cv.drawBitmap(aux_bmp, ancho, preview_bmp.getHeight() - alto,null);
											aux_bmp.recycle();
											
											aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_pbl,true);
											if (aux_bmp != null) {
												shader = new BitmapShader(aux_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
												p.setShader(shader);
												
												// The side strips are one corner wide, fill the
												// height left between the top and bottom corners,
												// and start at y = alto.
												aux_bmp = mi_app.crear_bitmap(null, null, ancho, preview_bmp.getHeight() - (alto*2), true);
												if (aux_bmp != null) {
													aux_cv = new Canvas(aux_bmp);
													aux_cv.drawRect(0,0,aux_bmp.getWidth(),aux_bmp.getHeight(),p);
													cv.drawBitmap(aux_bmp, 0, alto,null);
													aux_bmp.recycle();
													
													aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_b_pbr,true);
													if (aux_bmp != null) {
														shader = new BitmapShader(aux_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
														p.setShader(shader);
														
														aux_bmp = mi_app.crear_bitmap(null, null, ancho, preview_bmp.getHeight() - (alto*2), true);
														if (aux_bmp != null) {
															aux_cv = new Canvas(aux_bmp);
															aux_cv.drawRect(0,0,aux_bmp.getWidth(),aux_bmp.getHeight(),p);
															cv.drawBitmap(aux_bmp, preview_bmp.getWidth()-ancho, alto,null);
															aux_bmp.recycle();
															
															aux_bmp = mi_app.bitmap_de_recurso(R.drawable.m_i_pbc,true);
															if (aux_bmp != null) {
																shader = new BitmapShader(aux_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
																p.setShader(shader);
																// The centre is filled directly on the preview
																// canvas, inside the rectangle bounded by the corner
																// sizes, so its pattern tiles from the preview's
																// origin.
																cv.drawRect(ancho,alto, preview_bmp.getWidth()-ancho, preview_bmp.getHeight()-alto, p);
																aux_bmp.recycle();
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

		}	

		this.readyListener = readyListener;
		
		// This handler is bound to the thread that builds the dialog. When the worker sends
		// TINTAR, it swaps in the worker's drawable and hides the progress bar on that thread,
		// where the views may be touched.
		handler_d = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TINTAR) {
					preview_ll.setBackgroundDrawable(thread.bmpd);
					preview_pb.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		// Building the worker here binds its handler_t to this thread rather than to the worker
		// itself.
		thread = new mi_tipo_thread();
		thread.setPriority(Thread.MAX_PRIORITY);
	}

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(mContext).inflate(R.layout.dialogo_color_marco, mContenido);

        toque_boton tb = new toque_boton();
        
        btn_ok = (ImageButton) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new click_ok());
        btn_ok.setOnTouchListener(tb);

        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new click_cancel());
        btn_cancel.setOnTouchListener(tb);
        
		mi_app.actualiza_botones_dpi_dialogo(btn_ok,btn_cancel,null);

        
        preview_ll = (LinearLayout) findViewById(R.id.preview_ll);
        preview_pb = (ProgressBar) findViewById(R.id.preview_pb);
        
        barra_r = (SeekBar) findViewById(R.id.barra_r);
        barra_g = (SeekBar) findViewById(R.id.barra_g);
        barra_b = (SeekBar) findViewById(R.id.barra_b);
        barra_pm = (SeekBar) findViewById(R.id.barra_pm);
        // This is the inverse of traduce_colores_barras: a channel of 255 gives step 8, 127 gives
        // step 4 and 0 gives step 0, and a blend of 99 gives step 3.
        barra_r.setProgress(((Color.red(mColActual)+1) / 32));
        barra_g.setProgress(((Color.green(mColActual)+1) / 32));
        barra_b.setProgress(((Color.blue(mColActual)+1) / 32));
        barra_pm.setProgress(((mPMActual+1) / 25)-1);
        
        // The derived values must be set before the first tint, which reads col_r, col_g, col_b
        // and col_pm.
        traduce_colores_barras();
        
        // The first tint runs synchronously, so the preview shows before any slider moves.
        tintar_preview_inicial();
    	
        // Listeners are attached only after the initial setProgress calls, so loading the stored
        // values neither starts the worker nor requests a tint.
        cambio_barra cb = new cambio_barra();
        
        barra_r.setOnSeekBarChangeListener(cb);
        barra_g.setOnSeekBarChangeListener(cb);
        barra_b.setOnSeekBarChangeListener(cb);
        barra_pm.setOnSeekBarChangeListener(cb);
    }

    @Override
    public void onStop() {
    	// Ending the loop lets the worker finish, and clearing handler_d makes its null check skip
    	// posting a result to a closed dialog.
    	thread.setRunning(false);
    	
    	handler_d = null;
    	
    	preview_bmp = null;
    	
    	super.onStop();
    }		

    
    /**
     * Channels map as step*32-1 and the blend as (step+1)*25-1. A channel at step 0 would give -1,
     * hence the clamp to 0. Example: red step 4 gives 127, and blend step 0 gives 24.
     */
    private void traduce_colores_barras() {
        col_r = (barra_r.getProgress() * 32) - 1;
        col_g = (barra_g.getProgress() * 32) - 1;
        col_b = (barra_b.getProgress() * 32) - 1;
        col_pm = ((barra_pm.getProgress() + 1) * 25) -1;
        if (col_r<0) col_r = 0;
        if (col_g<0) col_g = 0;
        if (col_b<0) col_b = 0;
        if (col_pm<0) col_pm = 0;
    }
	
	
	/**
	 * Any exception from filtro_tinte or the drawable leaves the preview without a background
	 * instead of failing onCreate.
	 */
	public void tintar_preview_inicial() {
		try {
			preview_ll.setBackgroundDrawable(new BitmapDrawable(
					mi_app.filtro_tinte(preview_bmp, Color.rgb(col_r,col_g,col_b),col_pm)
					)
				);
		} catch (Exception ex) {}
	}


	/**
	 * Clears the old preview and shows the spinner until the UI handler gets the worker's result;
	 * the request goes through handler_t, which only raises the worker's flag.
	 */
	public synchronized void tintar_preview() {
		preview_pb.setVisibility(View.VISIBLE);  // Aqui mostramos el indicador de progreso
		preview_ll.setBackgroundDrawable(null);  // Y aqui borramos el fondo anterior
		thread.handler_t.sendEmptyMessage(TINTAR);
	}
	
	
	private class mi_tipo_thread extends Thread {
		
		// Written by the UI thread and polled by this one, so every read must see the last write.
		volatile boolean tintar = false;
		volatile boolean bRun = false;
		/**
		 * Latest tinted drawable, written by the worker before it posts TINTAR and read by the UI
		 * handler.
		 */
		BitmapDrawable bmpd;
		
		
        /**
         * Runs on the thread that constructed this object, not on the worker, so several requests
         * made before the worker polls collapse into one tint.
         */
        Handler handler_t = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if (msg.what == TINTAR) {
                	tintar=true;
            	}
            }
        };		

		public mi_tipo_thread() {
		}
		
		public void setRunning(boolean b) {
			bRun = b;
		}

		@Override
		public void run() {
			// Polls the flag continuously until setRunning(false); the loop exits after the
			// current pass.
			while (bRun) {
				if (tintar) {
					// Si llega aqui es que tenemos que Tintar
					tintar = false;
					try {
						// Reads the colour fields as they stand at this moment. If an exception
						// occurs, bmpd keeps its previous drawable and the UI is still notified.
						bmpd = new BitmapDrawable(
								mi_app.filtro_tinte(preview_bmp,Color.rgb(col_r,col_g,col_b),col_pm)
								);
					} catch(Exception ex) {}
					
					try {							
						if (handler_d != null) 
							handler_d.sendEmptyMessage(TINTAR);
					} catch(Exception ex){}
				} // tintar
			} // running
		} // run
		
		
	} // mi_tipo_thread		
	
	
	/**
	 * Shared by the cancel button and the back key: it hands cierra_dialogo a runnable that
	 * reports the starting colour and blend with aceptado false.
	 */
	private void cierra_cancelando() {
		Runnable r = new Runnable() {
			public void run() {
				readyListener.ready(mColActual,mPMActual,false);
			}
		};
		cierra_dialogo(r);
		
	}
	
	
    private class click_ok implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	Runnable r = new Runnable() {
        		public void run() {
                	// Reports the colour built from the current sliders and the blend value, with
                	// aceptado true.
                	readyListener.ready(Color.rgb(col_r,col_g,col_b),col_pm,true);
        		}
        	};
        	cierra_dialogo(r);
        }
    }
    
    
    private class cambio_barra implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
				// El hilo de tintado se arranca con el primer cambio de una barra
				if (!thread.isAlive()) {
					// isAlive is false only before the first start, and bRun is set first so the
					// loop does not exit at once.
					thread.setRunning(true);
					thread.start();
				} 
				traduce_colores_barras();
				tintar_preview();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
    
	private class click_cancel implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	cierra_cancelando();
        }
    }	

	
    @Override
    public boolean onKeyDown (int KeyCode, KeyEvent event) {
		switch (KeyCode) {
			// Back is consumed and treated as cancel; every other key returns false without
			// reaching the base handler.
			case KeyEvent.KEYCODE_BACK:
				cierra_cancelando();
				return true;
		}
		return false;
    }    
	
}
