/*
 * Lays out and paints the decorative frame around the sliding-tile board into one screen-sized
 * bitmap, and prebuilds the shadow and flap bitmaps used when drawing pieces. The constructor
 * derives every position from dpi-scaled constants and the board's size, places the board and the
 * thumbnail view, then builds the piece shadows and paints the frame. Painting happens in
 * tintar_marco, also reached through cambia_color: it allocates mi_bitmap and has componer_marco
 * stack shadows, tiled tinted strips, counter slots, corner pieces and the logo in a fixed order.
 * pinta_hueco_display draws one counter slot and returns the rectangle where its value goes.
 * marcador_actualizado holds one bit per counter, and invalidar_marcadores clears bits in it. A
 * resource or bitmap that comes back null makes the running method stop early, so the fields it
 * would have set later stay unset.
 */
package com.velnetor.slidemytiles_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Reads its sizes, board geometry, flap bitmaps and helper calls from the SlideMyTiles instance
 * passed to the constructor, so mi_tablero and its flaps must already exist when it is built.
 */
public class marco 
{
	private SlideMyTiles mi_app= null;
	
	/**
	 * Nine-patch made from the unscaled base shadow, plus copies stretched to one piece width (_h)
	 * and one piece height (_v); _c is the source bitmap itself.
	 */
	public NinePatch sombra_base;
	public Bitmap min_sombra_base_c;
	public Bitmap min_sombra_base_h;
	public Bitmap min_sombra_base_v;
	
	public Bitmap sombra_fina_h;
	public Bitmap sombra_fina_v;

	/**
	 * Top and right slices of the thin shadows, cut to the thickness of the guide artwork so they
	 * match the guide strips.
	 */
	public Bitmap sombra_guia_h;
	public Bitmap sombra_guia_v;

	/**
	 * Two-piece flap blocks: _v blocks are one piece wide and two tall, _h blocks two wide and one
	 * tall. The plain block holds every flap and shadow, _gh only the flaps on the right edge, _gv
	 * only the flaps on the top edge.
	 */
	public Bitmap blq_solapas_h;
	public Bitmap blq_solapas_h_gh;
	public Bitmap blq_solapas_h_gv;
	public Bitmap blq_solapas_v;
	public Bitmap blq_solapas_v_gh;
	public Bitmap blq_solapas_v_gv;

	/**
	 * Shadows for the horizontal and vertical flaps, cropped to fit within one piece.
	 */
	public Bitmap sombra_sol_he;
	public Bitmap sombra_sol_ve;
	
	/**
	 * rect_panel_inf is in drawing coordinates; rect_imagen_mini and its enlarged touch area are
	 * rescaled with ESCALA_PANTALLA in the constructor.
	 */
	public Rect rect_panel_inf;
	public Rect rect_imagen_mini;
	public Rect rect_imagen_mini_toque;

	/**
	 * Thickness of the horizontal and vertical guide strips after any crop in componer_marco.
	 */
	int ancho_guia_h;
	int ancho_guia_v;
	
	/**
	 * Top-left corner of the frame inside the drawing area.
	 */
	int vertice_x=0;
	int vertice_y=0;
	
	int alto_panel_sup=0;
	int alto_panel_inf=0;
	
	/**
	 * One bit per MARCADOR_* flag; invalidar_marcadores clears bits here.
	 */
	int marcador_actualizado= 0;

	/**
	 * Values in base-scale units; the constructor converts each one into the matching *_escalado
	 * field.
	 */
	static final int FUENTE_MARCADOR_PEQUE= 22;
	static final int FUENTE_MARCADOR_GRANDE= 40;
	static final int ANCHO_BORDE= 16;
	static final int SIZE_MINIATURA= 50;

	static final int MARGEN_MINIMO= 10;
	static final int MARGEN_TOQUE_IMAGEN_MINI= 24;	

	/**
	 * Powers of two so that counters can be combined with | and cleared as a mask.
	 */
	static final int MARCADOR_TIEMPO= 1;
	static final int MARCADOR_PIEZAS= 2;
	static final int MARCADOR_MOVIMIENTOS= 4;
	static final int MARCADOR_PUNTOS= 8;
	/**
	 * Equals 1|2|4|8, every counter bit set.
	 */
	static final int MARCADOR_TODOS= 15;

	BitmapFactory.Options bmp_options= null;   
	
	/**
	 * Base-scale constants after escalar_dpi with ESCALA_BASE.
	 */
	int ancho_borde_escalado;
	int size_miniatura_escalado;
	int margen_minimo_escalado;
	int fuente_marcador_peque_escalado;
	int fuente_marcador_grande_escalado;	
	public int margen_toque_imagen_mini_escalado;
	/**
	 * Heights of the separator lines above and below the board, read from the left line-end pieces
	 * in the constructor.
	 */
	int alto_lin_sup;
	int alto_lin_inf;
	/**
	 * Tint colour and midpoint passed to filtro_tinte for every tinted piece of the frame.
	 */
	int mi_tinte;
	int punto_medio_tinte;
	/**
	 * ancho_marco is the board width plus two borders; alto_marco is the drawing height less the
	 * same gap above and below.
	 */
	int ancho_marco;
	int alto_marco;
	Bitmap logo;
	Bitmap lite;

	/**
	 * Areas between the slot caps where each counter's digits go, as returned by
	 * pinta_hueco_display.
	 */
	Rect rect_marcador_tiempo;
	Rect rect_marcador_piezas;
	Rect rect_marcador_movimientos;
	Rect rect_marcador_puntos;
	
	/**
	 * Full-screen bitmap holding the composed frame; tintar_marco replaces it on every call.
	 */
	Bitmap mi_bitmap;

	public marco(SlideMyTiles app, int tinte, int punto_medio)
	{
		Bitmap aux_bmp;

		mi_app= app;

		mi_app.parar_reloj(false);

		// Dimensiones escaladas del marco, la miniatura y los marcadores
		ancho_borde_escalado= mi_app.escalar_dpi(ANCHO_BORDE, SlideMyTiles.ESCALA_BASE);
		size_miniatura_escalado= mi_app.escalar_dpi(SIZE_MINIATURA, SlideMyTiles.ESCALA_BASE);
		// On small screens in this build the thumbnail shrinks to 85%; the compound assignment
		// truncates to int, so 50 becomes 42.
		if (mi_app.screen_width_pantalla <= 240 && SlideMyTiles.SMPNST)
			size_miniatura_escalado*= 0.85;
		margen_minimo_escalado= mi_app.escalar_dpi(MARGEN_MINIMO, SlideMyTiles.ESCALA_BASE);
		fuente_marcador_peque_escalado= mi_app.escalar_dpi(FUENTE_MARCADOR_PEQUE, SlideMyTiles.ESCALA_BASE);
		fuente_marcador_grande_escalado= mi_app.escalar_dpi(FUENTE_MARCADOR_GRANDE, SlideMyTiles.ESCALA_BASE);	
		margen_toque_imagen_mini_escalado= mi_app.escalar_dpi(MARGEN_TOQUE_IMAGEN_MINI, SlideMyTiles.ESCALA_BASE);
		
		// The separator-line pieces are loaded only to read their heights, which the vertical
		// layout needs, and are recycled at once.
		aux_bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_ltl, true);
		if (aux_bmp == null)
			return;
		alto_lin_sup= aux_bmp.getHeight();
		aux_bmp.recycle();
		
		aux_bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_lbl, true);
		if (aux_bmp == null)
			return;
		alto_lin_inf= aux_bmp.getHeight();
		aux_bmp.recycle();
		
		// Stored before any painting, since componer_marco tints every strip with these two
		// values.
		mi_tinte= tinte;
		punto_medio_tinte= punto_medio;

		// Centres the frame horizontally: with a 480 wide drawing area, 16 borders and a 440
		// board, (480-32-440)/2 gives 4.
		vertice_x= (mi_app.screen_width_dibujo-ancho_borde_escalado*2-mi_app.mi_tablero.ancho_tab)/2;
		// The vertical offset uses the same formula but starts from ancho_maximo_dibujo instead of
		// the drawing height.
		vertice_y= (mi_app.ancho_maximo_dibujo-ancho_borde_escalado*2-mi_app.mi_tablero.ancho_tab)/2;
		// Halving the top gap on narrow screens makes the frame taller, because alto_marco below
		// subtracts twice vertice_y; a gap of 20 becomes 10 and the frame gains 20.
		if (mi_app.screen_width_pantalla <= 240)
			vertice_y/= 2;
		
		ancho_marco= ancho_borde_escalado * 2 + mi_app.mi_tablero.ancho_tab;
		alto_marco= mi_app.screen_height_dibujo - vertice_y*2;

		aux_bmp= mi_app.bitmap_de_recurso(R.drawable.logo, true);
		if (aux_bmp == null)
			return;
		// The logo width is the board width less int_10_escalado_base, and its height is the
		// source height multiplied by the board width over the source width.
		logo= mi_app.crear_bitmap(aux_bmp, null, mi_app.mi_tablero.ancho_tab-mi_app.int_10_escalado_base, aux_bmp.getHeight()*mi_app.mi_tablero.ancho_tab/aux_bmp.getWidth(), true);
		if (logo == null)
			return;
		
		if (SlideMyTiles.SMPNST)
		{
			aux_bmp= mi_app.bitmap_de_recurso(R.drawable.lite, true);
			if (aux_bmp == null)
				return;
			// Sized in thirteenths of the logo width, with integer division first: a 260 wide logo
			// gives a unit of 20, so 60 by 25.
			lite= mi_app.crear_bitmap(aux_bmp, null, logo.getWidth()/13*3, (int) (logo.getWidth()/13*1.25), true);
			if (lite == null)
				return;
		}
		// Recycles whichever source was loaded last: the lite badge source when SMPNST is set,
		// otherwise the logo source.
		aux_bmp.recycle();
		
		// From top to bottom the frame holds a border, the top panel, the upper line, the board,
		// the lower line, the bottom panel and a border. The bottom panel takes whatever height is
		// left.
		alto_panel_sup= logo.getHeight()+mi_app.int_8_escalado_base;
		alto_panel_inf= alto_marco- alto_panel_sup- mi_app.mi_tablero.alto_tab- ancho_borde_escalado*2- alto_lin_sup- alto_lin_inf;
		
		// Spans the bottom panel between the side borders; its height works out to alto_panel_inf.
		rect_panel_inf= new Rect(vertice_x+ancho_borde_escalado, vertice_y+ancho_borde_escalado+ alto_panel_sup+ alto_lin_sup+ alto_lin_inf+ mi_app.mi_tablero.alto_tab, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y+alto_marco-ancho_borde_escalado);
		
		// The thumbnail sits in the bottom-right corner of the frame, just inside the border.
		int mini_x= vertice_x+ancho_marco -ancho_borde_escalado -size_miniatura_escalado;
		int mini_y= vertice_y+alto_marco -ancho_borde_escalado -size_miniatura_escalado;
		
		// Rescaled with ESCALA_PANTALLA because these values position a view, not pixels in
		// mi_bitmap.
		mini_x= mi_app.escalar_dpi(mini_x, SlideMyTiles.ESCALA_PANTALLA);
		mini_y= mi_app.escalar_dpi(mini_y, SlideMyTiles.ESCALA_PANTALLA);

		// right and bottom are inclusive (minus one), so width() is one less than the thumbnail
		// size. That is why the layout params add 1 back.
		rect_imagen_mini= new Rect(mini_x, mini_y, mini_x + mi_app.escalar_dpi(size_miniatura_escalado, SlideMyTiles.ESCALA_PANTALLA) -1, mini_y + mi_app.escalar_dpi(size_miniatura_escalado, SlideMyTiles.ESCALA_PANTALLA) -1);

		// Enlarges the thumbnail area on every side by the touch margin so that taps just outside
		// it still count.
		rect_imagen_mini_toque= new Rect(rect_imagen_mini.left-margen_toque_imagen_mini_escalado, rect_imagen_mini.top-margen_toque_imagen_mini_escalado, rect_imagen_mini.right+margen_toque_imagen_mini_escalado, rect_imagen_mini.bottom+margen_toque_imagen_mini_escalado);
		
		// final so that the Runnable posted below can capture it.
		final FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(rect_imagen_mini.width()+1, rect_imagen_mini.height()+1, Gravity.NO_GRAVITY);
		lp.leftMargin= rect_imagen_mini.left;
		lp.topMargin= rect_imagen_mini.top;
		// Built on the loading thread: the view change goes through the UI thread's handler.
		mi_app.mi_handler.post(new Runnable()
		{
			public void run()
			{
				mi_app.mi_ll_miniatura.setLayoutParams(lp);
			}
		});
		
		// The board origin is inside the left border, below the border, the top panel and the
		// upper line. It is set before the frame is composed, and componer_marco draws the board
		// background and guides at mi_tablero.vertice_x and vertice_y.
		mi_app.mi_tablero.setPosicionTablero(vertice_x+ancho_borde_escalado, vertice_y+ancho_borde_escalado+ alto_panel_sup+ alto_lin_sup);

		// Builds the piece shadows and flap blocks from the board's piece size and flap bitmaps.
		genera_sombras_y_solapas();
		
		// Paints the frame only after every layout field above is set, since componer_marco reads
		// all of them.
		tintar_marco();
		
		mi_app.mi_sview.asigna_paint_marcadores();
	}

	/**
	 * Keeps the layout from the constructor and only repaints: the new tint takes effect once
	 * tintar_marco rebuilds mi_bitmap.
	 */
	public void cambia_color(int tinte, int punto_medio)
	{
		mi_tinte= tinte;
		punto_medio_tinte= punto_medio;
		tintar_marco();
	}
	
	public void tintar_marco()
	{
		// A fresh bitmap the size of the drawing area on every call. If it cannot be created,
		// nothing is composed.
		mi_bitmap= mi_app.crear_bitmap(null, null, mi_app.screen_width_dibujo, mi_app.screen_height_dibujo, true);
		if (mi_bitmap == null)
			return;
		Canvas cv= new Canvas(mi_bitmap);
		
		componer_marco(cv);
	}
	
	/**
	 * Paints in layers, with later draws covering earlier ones: outer shadows, panel and board
	 * backgrounds, tinted border strips and separator lines, guides, counter labels and slots,
	 * then corner and line-end pieces, the guide corner and the logo. Corners go last so that they
	 * cover the ends of the strips.
	 */
	public void componer_marco(Canvas canvas)
	{
		Bitmap bmp= null;
		Bitmap aux_bmp= null;
		Point aux_point= new Point();
		Paint p= new Paint();
		p.setStyle(Paint.Style.FILL);
		
		// Esquinas
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_tl, true);
		// Each corner shadow sits outside the frame at one corner of the inner border, one pixel
		// higher than the strip edges.
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_borde_escalado-bmp.getWidth(), vertice_y+ancho_borde_escalado-bmp.getHeight()-1, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_tr, true);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y+ancho_borde_escalado-bmp.getHeight()-1, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_bl, true);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_borde_escalado-bmp.getWidth(), vertice_y+alto_marco-ancho_borde_escalado-1, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_br, true);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y+alto_marco-ancho_borde_escalado-1, null);
		bmp.recycle();
		
		// bordes superiores e inferiores
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_tc, true);
		if (bmp == null)
			return;
		// Top shadow strip spans the inner width; its y of vertice_y+1-h-1 reduces to vertice_y-h,
		// so it ends exactly at the frame's top edge.
		aux_bmp= mi_app.crear_bitmap(bmp, null, ancho_marco-ancho_borde_escalado*2, bmp.getHeight(), true);
		if (aux_bmp == null)
			return;
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y+1-aux_bmp.getHeight()-1, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_bc, true);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(bmp, null, ancho_marco-ancho_borde_escalado*2, bmp.getHeight(), true);
		if (aux_bmp == null)
			return;
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y+alto_marco-2, null);
		aux_bmp.recycle();
		
		// bordes laterales
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_cl, true);
		// Side shadows span the frame height less both borders; the left one ends at the frame's
		// left edge (vertice_x+1-w-1).
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(bmp, null, bmp.getWidth(), alto_marco-ancho_borde_escalado*2, true);
		if (aux_bmp == null)
			return;
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+1-aux_bmp.getWidth()-1, vertice_y+ancho_borde_escalado-1, null);
		aux_bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_s_cr, true);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(bmp, null, bmp.getWidth(), alto_marco-ancho_borde_escalado*2, true);
		if (aux_bmp == null)
			return;
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_marco-1, vertice_y+ancho_borde_escalado-1, null);
		aux_bmp.recycle();

		// Dibuja el fondo del panel superior
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_i_ptc, true);
		// Each tile is tinted before it becomes a shader, so every strip painted from it follows
		// the current tint.
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// A BitmapShader tiles from the origin of the canvas it draws on, so these panel
		// backgrounds line up with the screen and not with the panel corner.
		BitmapShader sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		canvas.drawRect(vertice_x+ancho_borde_escalado, vertice_y+ancho_borde_escalado, vertice_x + ancho_marco - ancho_borde_escalado, vertice_y + ancho_borde_escalado + alto_panel_sup, p);
		bmp.recycle();
		
		// Dibuja el fondo del panel inferior
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_i_pbc, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		BitmapShader sh2= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh2);
		canvas.drawRect(vertice_x+ancho_borde_escalado, vertice_y+alto_marco-ancho_borde_escalado-alto_panel_inf, vertice_x + ancho_marco - ancho_borde_escalado, vertice_y + alto_marco-ancho_borde_escalado-1, p);
		bmp.recycle();
		
		// Dibuja el fondo del tablero
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_i_pbc, true);
		// The board background reuses the bottom panel tile, filling exactly the board rectangle.
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		BitmapShader sh3= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh3);
		canvas.drawRect(mi_app.mi_tablero.vertice_x, mi_app.mi_tablero.vertice_y, mi_app.mi_tablero.vertice_x+mi_app.mi_tablero.ancho_tab, mi_app.mi_tablero.vertice_y+mi_app.mi_tablero.alto_tab, p);
		bmp.recycle();
		
		// Bordes de ambos paneles superior e inferior
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_tc, true);
		// From here on, border strips are filled into a bitmap of the strip's own size and then
		// copied in, so the repeating pattern starts at the strip's corner rather than at the
		// screen origin.
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_marco-ancho_borde_escalado*2, ancho_borde_escalado, true);
		if (aux_bmp == null)
			return;
		Canvas aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);
		
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y, null);
		aux_bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_bc, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_marco-ancho_borde_escalado*2, ancho_borde_escalado, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y+alto_marco-ancho_borde_escalado-1, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_ptl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// Side strips beside the top panel, one border wide and as tall as that panel.
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, alto_panel_sup, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);
		
		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x, vertice_y + ancho_borde_escalado, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_ptr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, alto_panel_sup, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y + ancho_borde_escalado, null);
		aux_bmp.recycle();
	
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_pcl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// Side strips beside the board, starting at the board's top so they line up with it.
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, mi_app.mi_tablero.alto_tab, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x, mi_app.mi_tablero.vertice_y, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_pcr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, mi_app.mi_tablero.alto_tab, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_marco-ancho_borde_escalado, mi_app.mi_tablero.vertice_y, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_pbl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// One pixel shorter than the bottom panel, matching its background, which ends at
		// alto_marco-ancho_borde_escalado-1.
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, alto_panel_inf-1, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x, vertice_y + alto_marco- ancho_borde_escalado - alto_panel_inf, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_pbr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_borde_escalado, alto_panel_inf-1, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y + alto_marco-ancho_borde_escalado - alto_panel_inf, null);
		aux_bmp.recycle();

		// Separator line under the top panel, spanning the inner width at the tile's own height.
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_i_ltc, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_marco-ancho_borde_escalado*2, bmp.getHeight(), true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y+ancho_borde_escalado + alto_panel_sup, null);
		aux_bmp.recycle();

		bmp= mi_app.bitmap_de_recurso(R.drawable.m_i_lbc, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		aux_bmp= mi_app.crear_bitmap(null, null, ancho_marco-ancho_borde_escalado*2, bmp.getHeight(), true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		// Lower separator, placed after the top panel, the upper line and the board.
		canvas.drawBitmap(aux_bmp, vertice_x+ancho_borde_escalado, vertice_y+ancho_borde_escalado + alto_panel_sup + alto_lin_sup+ mi_app.mi_tablero.alto_tab, null);
		aux_bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_gui_h, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// When the horizontal flap is exactly int_4_escalado_base thick, the guide loses its top
		// int_2_escalado_base rows: the crop starts at y=int_2 and keeps the rest of the height.
		if (mi_app.mi_tablero.solapa_h.getHeight() == mi_app.int_4_escalado_base)
		{
			aux_point.set(0, mi_app.int_2_escalado_base);
			bmp= mi_app.crear_bitmap(bmp, aux_point, bmp.getWidth(), bmp.getHeight()-mi_app.int_2_escalado_base, true);
			if (bmp == null)
				return;
		}
		// Records the guide thickness after any crop, so it matches what is actually drawn along
		// the board's top.
		ancho_guia_h= bmp.getHeight();
		aux_bmp= mi_app.crear_bitmap(null, null, mi_app.mi_tablero.ancho_tab, bmp.getHeight(), true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		canvas.drawBitmap(aux_bmp, mi_app.mi_tablero.vertice_x, mi_app.mi_tablero.vertice_y, null);
		aux_bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_gui_v, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		// When the vertical flap is int_4_escalado_base wide, the guide keeps its left part and
		// loses int_2_escalado_base columns on the right.
		if (mi_app.mi_tablero.solapa_v.getWidth() == mi_app.int_4_escalado_base)
		{
			aux_point.set(0, 0);
			bmp= mi_app.crear_bitmap(bmp, aux_point, bmp.getWidth()-mi_app.int_2_escalado_base, bmp.getHeight(), true);
			if (bmp == null)
				return;
		}
		ancho_guia_v= bmp.getWidth();
		aux_bmp= mi_app.crear_bitmap(null, null, bmp.getWidth(), mi_app.mi_tablero.alto_tab, true);
		if (aux_bmp == null)
			return;
		aux_cv= new Canvas(aux_bmp);

		sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);
		aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);

		bmp.recycle();
		// Right-aligned to the board's right edge.
		canvas.drawBitmap(aux_bmp, mi_app.mi_tablero.vertice_x+mi_app.mi_tablero.ancho_tab-aux_bmp.getWidth(), mi_app.mi_tablero.vertice_y, null);
		aux_bmp.recycle();

		// Textos y huecos de los marcadores
		
		int py;
		// The three small counters share one label row, 15 base units below the top of the bottom
		// panel, with their slots int_4_escalado_base below the labels.
		int fontsize;
		int px;
		Typeface fuente = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); // sans serif bold
		Typeface fuente_digital = Typeface.createFromAsset(mi_app.getResources().getAssets(), "fonts/digital_font.ttf"); // fuente para los marcadores
		String txt= mi_app.getResources().getString(R.string.tiempo);
		py= vertice_y +alto_marco -ancho_borde_escalado -alto_panel_inf +mi_app.escalar_dpi(15, SlideMyTiles.ESCALA_BASE);
		fontsize= mi_app.escalar_dpi(11, SlideMyTiles.ESCALA_BASE);

		px= vertice_x+ancho_borde_escalado;
		mi_app.pinta_texto_borde_sombra(canvas, txt, fontsize, Paint.Align.LEFT, px, py, fuente, Color.WHITE, false, 0, true, Color.DKGRAY, 64);
		// Rectangulo donde se escribe el marcador de tiempo
		rect_marcador_tiempo= pinta_hueco_display(canvas, px, py+mi_app.int_4_escalado_base, Paint.Align.LEFT, false, fuente_digital, fuente_marcador_peque_escalado, "000:00");
		// Each sample string sets the slot width for the widest value that counter shows; a null
		// slot stops the rest of the frame from being drawn.
		if (rect_marcador_tiempo == null)
			return;

		txt= mi_app.getResources().getString(R.string.descolocadas);
		// Centred on the frame's middle; the next counter is right-aligned to the inner right
		// border.
		px= vertice_x+ancho_marco/2;
		mi_app.pinta_texto_borde_sombra(canvas, txt, fontsize, Paint.Align.CENTER, px, py, fuente, Color.WHITE, false, 0, true, Color.DKGRAY, 64);
		// Rectangulo donde se escribe el marcador de piezas descolocadas
		rect_marcador_piezas= pinta_hueco_display(canvas, px, py+mi_app.int_4_escalado_base, Paint.Align.CENTER, false, fuente_digital, fuente_marcador_peque_escalado, "00");
		if (rect_marcador_piezas == null)
			return;
		
		txt= mi_app.getResources().getString(R.string.movimientos);
		px= vertice_x+ancho_marco-ancho_borde_escalado;
		mi_app.pinta_texto_borde_sombra(canvas, txt, fontsize, Paint.Align.RIGHT, px, py, fuente, Color.WHITE, false, 0, true, Color.DKGRAY, 64);
		// Rectangulo donde se escribe el marcador de movimientos
		rect_marcador_movimientos= pinta_hueco_display(canvas, px, py+mi_app.int_4_escalado_base, Paint.Align.RIGHT, false, fuente_digital, fuente_marcador_peque_escalado, "0000");
		if (rect_marcador_movimientos == null)
			return;

		// The large slot's cap is loaded only for its height. The label sits that height plus
		// int_4 above the inner bottom edge, so the slot ends exactly on that edge: with vertice_y
		// 10, alto_marco 700, border 16, height 50 and int_4 of 4, py is 640, and the slot spans
		// 644 to 694.
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_g_l, true);
		if (bmp == null)
			return;
		txt= mi_app.getResources().getString(R.string.puntuacion);
		px= vertice_x+ancho_borde_escalado;
		py= vertice_y +alto_marco-ancho_borde_escalado -bmp.getHeight() -mi_app.int_4_escalado_base;
		bmp.recycle();
		// Score label at twice the size of the other labels.
		mi_app.pinta_texto_borde_sombra(canvas, txt, fontsize*2, Paint.Align.LEFT, px, py, fuente, Color.WHITE, false, 0, true, Color.DKGRAY, 64);
		// Rectangulo donde se escribe el marcador de puntos
		rect_marcador_puntos= pinta_hueco_display(canvas, px, py+mi_app.int_4_escalado_base, Paint.Align.LEFT, true, fuente_digital, fuente_marcador_grande_escalado, "-000000");
		if (rect_marcador_puntos == null)
			return;
		
		p.setShader(null);
			
		// Tinted corner pieces go over the ends of the border strips at all four corners.
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_tl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x, vertice_y, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_tr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_bl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x, vertice_y + alto_marco - ancho_borde_escalado-1, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_br, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y + alto_marco-ancho_borde_escalado-1, null);
		bmp.recycle();
		
		// Line-end pieces cap both ends of the two separators, inside the side borders.
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_ltl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x, vertice_y + ancho_borde_escalado + alto_panel_sup, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_ltr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y + ancho_borde_escalado + alto_panel_sup, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_lbl, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x, vertice_y + ancho_borde_escalado + alto_panel_sup + alto_lin_sup + mi_app.mi_tablero.alto_tab, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_b_lbr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
		canvas.drawBitmap(bmp, vertice_x+ancho_marco-ancho_borde_escalado, vertice_y + ancho_borde_escalado + alto_panel_sup + alto_lin_sup + mi_app.mi_tablero.alto_tab, null);
		bmp.recycle();
				
		// Takes the same crops as the two guides so that the corner piece meets both of them.
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_gui_tr, true);
		bmp= mi_app.filtro_tinte(bmp, mi_tinte, punto_medio_tinte);
		if (bmp == null)
			return;
			
		if (mi_app.mi_tablero.solapa_h.getHeight() == mi_app.int_4_escalado_base)
		{
			aux_point.set(0, mi_app.int_2_escalado_base);
			bmp= mi_app.crear_bitmap(bmp, aux_point, bmp.getWidth(), bmp.getHeight()-mi_app.int_2_escalado_base, true);
			if (bmp == null)
				return;
		}
		if (mi_app.mi_tablero.solapa_v.getWidth() == mi_app.int_4_escalado_base)
		{
			aux_point.set(0, 0);
			bmp= mi_app.crear_bitmap(bmp, aux_point, bmp.getWidth()-mi_app.int_2_escalado_base, bmp.getHeight(), true);
			if (bmp == null)
				return;
		}
		canvas.drawBitmap(bmp, mi_app.mi_tablero.vertice_x+mi_app.mi_tablero.ancho_tab-bmp.getWidth(), mi_app.mi_tablero.vertice_y, null);
		bmp.recycle();
		
		// Centred horizontally in the frame and vertically in the top panel, raised 2 pixels.
		canvas.drawBitmap(logo, vertice_x+ancho_marco/2-logo.getWidth()/2, vertice_y+ancho_borde_escalado+(alto_panel_sup-logo.getHeight())/2 -2, null);
		// The badge's right edge sits half a thirteenth of the logo width past the logo, and its
		// bottom a quarter of a thirteenth below it. With a 260 logo and a 60 badge, the badge
		// starts 210 right of the logo's left edge.
		if (SlideMyTiles.SMPNST) canvas.drawBitmap(lite, vertice_x+ancho_marco/2-logo.getWidth()/2+ logo.getWidth()+ logo.getWidth()/13/2- lite.getWidth(), vertice_y+ancho_borde_escalado+(alto_panel_sup-logo.getHeight())/2 -2 +logo.getHeight()+ logo.getWidth()/13/4- lite.getHeight(), null);
		System.gc();
	}

	/**
	 * Draws a counter slot as a left cap, a tiled middle as wide as txt_medir in the given font,
	 * and a right cap. grande picks the large or small artwork. The caller's px is an anchor read
	 * according to align, and the result is the middle rectangle, or null when a bitmap is
	 * missing.
	 */
	private Rect pinta_hueco_display(Canvas cv, int px, int py, Paint.Align align, boolean grande, Typeface fuente, int fontsize, String txt_medir)
	{
		int anchotexto;
		int anchobordedisp;
		Bitmap bmp;
		Rect rect;
		Bitmap aux_bmp;
		Canvas aux_cv;
		Paint p= new Paint();
		
		p.setTypeface(fuente);
		p.setTextSize(fontsize);
		p.setAntiAlias(true);
		anchotexto= (int) p.measureText(txt_medir);
		
		if (grande)
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_g_l, true);
			if (bmp == null)
				return null;
		}
		else
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_p_l, true);
			if (bmp == null)
				return null;
		}
		// Both caps are assumed to be this width, since the right cap's position and the alignment
		// shift use only the left cap's width.
		anchobordedisp= bmp.getWidth();
		
		// Turns the anchor into the left cap's x. For RIGHT with 6 wide caps, 40 wide text and px
		// 200, px becomes 148, the text spans 154 to 194 and the right cap ends at 200. CENTER
		// centres the text area on px.
		if (align == Paint.Align.RIGHT)
			px= px - anchobordedisp*2 - anchotexto;
		else if (align == Paint.Align.CENTER)
			px= px - anchobordedisp - anchotexto/2;
		// Height comes from the left cap; the rectangle covers only the text area between the
		// caps.
		rect= new Rect(px+anchobordedisp, py, px+anchobordedisp+anchotexto, py+bmp.getHeight());
		cv.drawBitmap(bmp, px, py, null);
		bmp.recycle();

		if (grande)
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_g_r, true);
			if (bmp == null)
				return null;
		}
		else
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_p_r, true);
			if (bmp == null)
				return null;
		}
		cv.drawBitmap(bmp, px+anchobordedisp+anchotexto, py, null);
		bmp.recycle();
		
		if (grande)
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_g_c, true);
			if (bmp == null)
				return null;
		}
		else
		{
			bmp= mi_app.bitmap_de_recurso(R.drawable.m_disp_p_c, true);
			if (bmp == null)
				return null;
		}
		// Caps are already drawn at this point; if the middle bitmap fails, only the returned
		// rectangle is null.
		aux_bmp= mi_app.crear_bitmap(null, null, anchotexto, bmp.getHeight(), true);
		if (aux_bmp == null)
			rect= null;
		else
		{	
			aux_cv= new Canvas(aux_bmp);
			BitmapShader sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			p.setShader(sh);
			aux_cv.drawRect(0, 0, aux_bmp.getWidth(), aux_bmp.getHeight(), p);
			bmp.recycle();
			cv.drawBitmap(aux_bmp, px+anchobordedisp, py, null);
			aux_bmp.recycle();
		}
		return rect;
	}
	
	/**
	 * Builds, in this order, the base shadows, the thin and guide shadows, the flap shadows and
	 * then the six flap blocks that combine them. Each step uses results of earlier ones, and any
	 * null returns before the blocks exist.
	 */
	private void genera_sombras_y_solapas()
	{
		Bitmap bmp= null;
		Point aux_point= new Point();
		Paint p= new Paint();
		
		// Crea la base de la sombra
		min_sombra_base_c= mi_app.bitmap_de_recurso_sin_escalar(R.drawable.p_s_base, true);
		if (min_sombra_base_c == null)
			return;
		// The nine-patch chunk comes from the unscaled resource, so stretching keeps its edges and
		// fills the middle.
		sombra_base= new NinePatch(min_sombra_base_c, min_sombra_base_c.getNinePatchChunk(), null);
		// Stretched along one piece width at the resource's own height; the vertical copy below
		// keeps the resource width and spans one piece height.
		min_sombra_base_h= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza, min_sombra_base_c.getHeight(), true);
		Canvas cv;
		if (min_sombra_base_h == null)
			return;
		else
		{
			cv= new Canvas(min_sombra_base_h);
			sombra_base.draw(cv, new Rect(0, 0, min_sombra_base_h.getWidth(), min_sombra_base_h.getHeight()));	
		}

		min_sombra_base_v= mi_app.crear_bitmap_sin_escalar(null, null, min_sombra_base_c.getWidth(), mi_app.mi_tablero.alto_pieza, true);
		if (min_sombra_base_v == null)
			return;
		else
		{
			cv= new Canvas(min_sombra_base_v);
			sombra_base.draw(cv, new Rect(0, 0, min_sombra_base_v.getWidth(), min_sombra_base_v.getHeight()));
		}
		
		// Crea las sombras finas
		sombra_fina_h= mi_app.bitmap_de_recurso(R.drawable.p_s_lh, true);
		if (sombra_fina_h == null)
			return;
		sombra_fina_v= mi_app.bitmap_de_recurso(R.drawable.p_s_lv, true);
		if (sombra_fina_v == null)
			return;
		
		// Sombras finas guia hor recortadas
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_gui_h, true);
		// The guide artwork is loaded only to read its thickness for cropping the thin shadows.
		if (bmp == null)
			return;
		aux_point.set(0, 0);
		sombra_guia_h= mi_app.crear_bitmap(sombra_fina_h, aux_point, sombra_fina_h.getWidth(), bmp.getHeight(), true);
		if (sombra_guia_h == null)
			return;
		bmp.recycle();
		
		// Sombras finas guia ver recortadas
		bmp= mi_app.bitmap_de_recurso(R.drawable.m_gui_v, true);
		if (bmp == null)
			return;
		// Keeps the rightmost slice of the vertical thin shadow, as wide as the vertical guide.
		aux_point.set(sombra_fina_v.getWidth()-bmp.getWidth(), 0);
		sombra_guia_v= mi_app.crear_bitmap(sombra_fina_v, aux_point, bmp.getWidth(), sombra_fina_v.getHeight(), true);
		if (sombra_guia_v == null)
			return;
		bmp.recycle();
		
		// Sombras laterales solapas
		sombra_sol_he= mi_app.crear_bitmap(null, null, mi_app.mi_tablero.solapa_h.getWidth()+mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_BASE), mi_app.escalar_dpi(18, SlideMyTiles.ESCALA_BASE), true);
		// 20 base units wider than the horizontal flap and 18 tall: left and right caps at the two
		// ends, with the centre tile repeated between them.
		if (sombra_sol_he == null)
			return;
		
		int w1;
		int w2;
		int w3;
		Canvas cv2= new Canvas(sombra_sol_he);

		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_she_l, true);
		if (bmp == null)
			return;
	
		w1= bmp.getWidth();
		cv2.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_she_r, true);
		if (bmp == null)
			return;
		
		w2= bmp.getWidth();		
		cv2.drawBitmap(bmp, sombra_sol_he.getWidth()-bmp.getWidth(), 0, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_she_c, true);
		if (bmp == null)
			return;

		BitmapShader sh= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh);

		cv2.drawRect(w1, 0, sombra_sol_he.getWidth()-w2, sombra_sol_he.getHeight(), p);
		bmp.recycle();
		
		// Sombra de las solapas verticales
		sombra_sol_ve= mi_app.crear_bitmap(null, null, mi_app.escalar_dpi(15, SlideMyTiles.ESCALA_BASE), mi_app.mi_tablero.solapa_v.getHeight()+mi_app.escalar_dpi(20, SlideMyTiles.ESCALA_BASE), true);
		// The vertical counterpart: 15 wide, 20 taller than the vertical flap, with top and bottom
		// caps and a tiled centre.
		if (sombra_sol_ve == null)
			return;

		cv2= new Canvas(sombra_sol_ve);
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_sve_t, true);
		if (bmp == null)
			return;
	
		w1= bmp.getHeight();
		cv2.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_sve_b, true);
		if (bmp == null)
			return;

		w2= bmp.getHeight();
		cv2.drawBitmap(bmp, 0, sombra_sol_ve.getHeight()-bmp.getHeight(), null);
		bmp.recycle();
		
		bmp= mi_app.bitmap_de_recurso(R.drawable.p_s_sve_c, true);
		if (bmp == null)
			return;

		BitmapShader sh2= new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		p.setShader(sh2);

		cv2.drawRect(0, w1, sombra_sol_ve.getWidth(), sombra_sol_ve.getHeight()-w2, p);
		bmp.recycle();
		
		// Recorta laterales de la sombra de la solapa horizontal
		if (mi_app.mi_tablero.solapa_h.getHeight() < mi_app.int_6_escalado_base)
			w1= mi_app.int_6_escalado_base-mi_app.mi_tablero.solapa_h.getHeight();
		else
			w1= 0;
		// Trims from the top by however much the flap falls short of int_6_escalado_base, and
		// splits any width beyond one piece between the sides, with the extra pixel on the right:
		// 71 against a 64 piece gives 3 and 4.
		if (sombra_sol_he.getWidth() > mi_app.mi_tablero.ancho_pieza)
		{
			w2= (sombra_sol_he.getWidth()-mi_app.mi_tablero.ancho_pieza)/2;
			w3= sombra_sol_he.getWidth()-mi_app.mi_tablero.ancho_pieza-w2;
		}
		else
		{
			w2= 0;
			w3= 0;
		}
		aux_point.set(w2, w1);
		// The crop origin (w2, w1) and the reduced size take the middle of the shadow.
		sombra_sol_he= mi_app.crear_bitmap_sin_escalar(sombra_sol_he, aux_point, sombra_sol_he.getWidth()-w2-w3, sombra_sol_he.getHeight()-w1, true);
		if (sombra_sol_he == null)
			return;
		
		// Recorta superior e inferior de la sombra de las solapas verticales
		if (mi_app.mi_tablero.solapa_v.getWidth() < mi_app.int_6_escalado_base)
			w1= mi_app.int_6_escalado_base-mi_app.mi_tablero.solapa_v.getWidth();
		else
			w1= 0;
		// Same idea turned sideways: the shortfall is trimmed from the right (the origin x stays
		// 0), and any excess height over one piece is split between top and bottom.
		if (sombra_sol_ve.getHeight() > mi_app.mi_tablero.alto_pieza)
		{
			w2= (sombra_sol_ve.getHeight()-mi_app.mi_tablero.alto_pieza)/2;
			w3= sombra_sol_ve.getHeight()-mi_app.mi_tablero.alto_pieza-w2;
		}
		else
		{
			w2= 0;
			w3= 0;
		}
		aux_point.set(0, w2);
		sombra_sol_ve= mi_app.crear_bitmap_sin_escalar(sombra_sol_ve, aux_point, sombra_sol_ve.getWidth()-w1, sombra_sol_ve.getHeight()-w2-w3, true);
		if (sombra_sol_ve == null)
			return;
		
		// ----------------------------------------------------------
		// Bloque de solapas para las fichas
		Canvas cv1;
		// Six bitmaps are created before anything is drawn; if any one fails, the method returns
		// and none of the blocks is filled.
		blq_solapas_v= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza, mi_app.mi_tablero.alto_pieza*2, true);
		if (blq_solapas_v == null)
			return;
		else
		{
			blq_solapas_v_gh= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza, mi_app.mi_tablero.alto_pieza*2, true);
			if (blq_solapas_v_gh == null)
				return;
			else
			{
				blq_solapas_v_gv= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza, mi_app.mi_tablero.alto_pieza*2, true);
				if (blq_solapas_v_gv == null)
					return;
				else
				{
					blq_solapas_h= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza*2, mi_app.mi_tablero.alto_pieza, true);
					if (blq_solapas_h == null)
						return;
					else
					{
						blq_solapas_h_gh= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza*2, mi_app.mi_tablero.alto_pieza, true);
						if (blq_solapas_h_gh == null)
							return;
						else
						{
							blq_solapas_h_gv= mi_app.crear_bitmap_sin_escalar(null, null, mi_app.mi_tablero.ancho_pieza*2, mi_app.mi_tablero.alto_pieza, true);
							if (blq_solapas_h_gv == null)
								return;
							else
							{
								// Dibuja sol verticales clasicas
								cv= new Canvas(blq_solapas_v);
								// Vertical block: the plain block gets the horizontal flap centred
								// on top and a vertical flap on the right edge, centred in each of
								// the two rows. _gh gets only the right-edge flaps, _gv only the
								// top flap.
								cv1= new Canvas(blq_solapas_v_gh);
								Canvas cv3= new Canvas(blq_solapas_v_gv);
								
								// Centring uses float division and then truncates: a 64 piece and
								// a 21 wide flap give 32-10.5=21.5, drawn at 21.
								cv.drawBitmap(mi_app.mi_tablero.solapa_h, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
								cv3.drawBitmap(mi_app.mi_tablero.solapa_h, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
								
								cv.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.solapa_v.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);
								cv1.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.solapa_v.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);

								cv.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.solapa_v.getWidth(), mi_app.mi_tablero.alto_pieza+(int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);
								cv1.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza-mi_app.mi_tablero.solapa_v.getWidth(), mi_app.mi_tablero.alto_pieza+(int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);
	
								// Shadows are drawn after the flaps, in the same centred
								// positions, on the same subset of blocks as the flaps they belong
								// to.
								cv.drawBitmap(sombra_sol_he, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);
								cv3.drawBitmap(sombra_sol_he, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);

								cv.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza-sombra_sol_ve.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);
								cv1.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza-sombra_sol_ve.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);

								cv.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza-sombra_sol_ve.getWidth(), mi_app.mi_tablero.alto_pieza+(int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);
								cv1.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza-sombra_sol_ve.getWidth(), mi_app.mi_tablero.alto_pieza+(int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);

								// Dibuja sol horizontales clasicas
								cv= new Canvas(blq_solapas_h);
								// Horizontal block: the plain block gets the vertical flap on the
								// right edge of the second piece and a horizontal flap centred on
								// top of each piece. _gh gets only the right flap, _gv only the
								// two top flaps.
								cv3= new Canvas(blq_solapas_h_gv);
								cv2= new Canvas(blq_solapas_h_gh);
								
								cv.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza*2 - mi_app.mi_tablero.solapa_v.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);
								cv2.drawBitmap(mi_app.mi_tablero.solapa_v, mi_app.mi_tablero.ancho_pieza*2 - mi_app.mi_tablero.solapa_v.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)mi_app.mi_tablero.solapa_v.getHeight()/2), null);

								cv.drawBitmap(mi_app.mi_tablero.solapa_h, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
								cv3.drawBitmap(mi_app.mi_tablero.solapa_h, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
								
								cv.drawBitmap(mi_app.mi_tablero.solapa_h, mi_app.mi_tablero.ancho_pieza+(int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
								cv3.drawBitmap(mi_app.mi_tablero.solapa_h, mi_app.mi_tablero.ancho_pieza+(int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)mi_app.mi_tablero.solapa_h.getWidth()/2), 0, null);
	
								cv.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza*2-sombra_sol_ve.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);
								cv2.drawBitmap(sombra_sol_ve, mi_app.mi_tablero.ancho_pieza*2-sombra_sol_ve.getWidth(), (int)((float)mi_app.mi_tablero.alto_pieza/2 - (float)sombra_sol_ve.getHeight()/2), null);

								cv.drawBitmap(sombra_sol_he, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);
								cv3.drawBitmap(sombra_sol_he, (int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);

								cv.drawBitmap(sombra_sol_he, mi_app.mi_tablero.ancho_pieza+(int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);
								cv3.drawBitmap(sombra_sol_he, mi_app.mi_tablero.ancho_pieza+(int)((float)mi_app.mi_tablero.ancho_pieza/2 - (float)sombra_sol_he.getWidth()/2), 0, null);
								
								// Every finished block gets densidad_hardware through
								// mi_densificador.
								mi_app.mi_densificador.poner_densidad(blq_solapas_v, mi_app.densidad_hardware);
								mi_app.mi_densificador.poner_densidad(blq_solapas_v_gh, mi_app.densidad_hardware);
								mi_app.mi_densificador.poner_densidad(blq_solapas_v_gv, mi_app.densidad_hardware);
								
								mi_app.mi_densificador.poner_densidad(blq_solapas_h, mi_app.densidad_hardware);
								mi_app.mi_densificador.poner_densidad(blq_solapas_h_gh, mi_app.densidad_hardware);
								mi_app.mi_densificador.poner_densidad(blq_solapas_h_gv, mi_app.densidad_hardware);
							}
						}
					}
				}
			}
		}
	}

	// Invalida los marcadores que se especifiquen en el argumento
	public void invalidar_marcadores(int marcadores)
	{
		// XOR with MARCADOR_TODOS flips the four counter bits, so the AND clears only the ones
		// passed in: with all bits set, invalidating MARCADOR_PIEZAS|MARCADOR_MOVIMIENTOS (6)
		// leaves 15&9=9, tiempo and puntos.
		marcador_actualizado&= marcadores^MARCADOR_TODOS;
	}
	
}
