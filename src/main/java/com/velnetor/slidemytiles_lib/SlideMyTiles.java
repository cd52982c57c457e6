/*
 * Runs a sliding-tile puzzle game as one Android activity that owns screen scaling, preferences,
 * menus, dialogs, music and sound, the board and frame objects, the game clock and scoring.
 * onCreate loads preferences, derives drawing sizes from the display, lists drawable and raw
 * resources by reflection to fill the picture, background and music lists, builds the views, and
 * then posts recuperar_estado_guardado, which reopens the saved menu or rebuilds a saved game.
 * Menu buttons route through click_boton_menu, and each dialog reports back through a valores_*
 * listener that unfreezes the menu, persists choices or changes state. A game starts on a worker
 * thread that creates tablero and marco, while view changes go through mi_handler messages on the
 * UI thread. onPause saves state to SharedPreferences, and onDestroy releases media, dialogs,
 * records and the ad layout.
 */
package com.velnetor.slidemytiles_lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnetor.lib.publicidad_admob.LinearLayout_Publicidad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SlideMyTiles extends Activity {
	/**
	 * Used to find the generated R$drawable and R$raw classes in the static initializer, and later
	 * by getIdentifier and getPackageInfo. The static block reads it once when the class loads, so
	 * a value set afterwards through p_nom_package reaches only the later lookups.
	 */
	static String NOMBRE_MI_PACKAGE = "com.velnetor.slidemytiles_lib";
	static boolean RATING_KOREA = false;
	static Class dClass;
	static Class rClass;
	/**
	 * When true, onCreate adds the ad layout and skips the SD-card folder setup, the mode menu
	 * offers only numbers and internal pictures, and the board side is capped at 6 instead of 10.
	 */
	static boolean SMPNST = true; //Indica si es la versión Lite o Pro
	/**
	 * Largest board side allowed: cargar_preferencias clamps the saved size into 3..SMPNST_TM, and
	 * the size button wraps back to 3 after passing it.
	 */
	static int SMPNST_TM = 6;
	static final boolean PROBANDO = false;

	//clases R de recursos, para listar los drawables y raws por reflexión
	static {
		// A failed lookup is only printed and leaves the matching Class field null, which then
		// reaches listar_recursos.
		try {
			dClass = Class.forName(NOMBRE_MI_PACKAGE+".R$drawable");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			rClass = Class.forName(NOMBRE_MI_PACKAGE+".R$raw");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the flag and its size cap together. Both are static, so they outlive a single activity
	 * instance in the same process, and they must be set before onCreate reads SMPNST and before
	 * cargar_preferencias clamps tmp_tamano_puzle.
	 */
	protected void p_smpnst(boolean smpnst){
		SMPNST = smpnst;
		if (SMPNST){
			SMPNST_TM = 6;
		} else {
			SMPNST_TM = 10;
		}
	}
	
	protected void p_korea(boolean korea){
		RATING_KOREA = korea;
	}
	
	protected void p_nom_package(String nom_package){
		NOMBRE_MI_PACKAGE = nom_package;
	}

	/**
	 * Passed unchanged to the ad layout constructor in onCreate when SMPNST is true.
	 */
	static final String PUBLISHER_ID_DE_ESTA_APLICACION = "YOUR_PUBLISHER_ID";

	static final String ARCHIVO_TEMPORAL = "slidemytiles_tmp.jpg"; //nombre de la imagen temporal para las capturas de la camara o de la galería
	/**
	 * The "%1" marker is replaced with "" for the undated legacy name, or with "_" plus a 20-digit
	 * millisecond timestamp, e.g. time 1234 gives
	 * slidemytiles_gallery_picture_00000000000000001234.jpg.
	 */
	static final String ARCHIVO_GALERIA = "slidemytiles_gallery_picture%1.jpg"; //nombre de las imágenes cargadas desde la galería
	static final String ARCHIVO_CAMARA = "slidemytiles_camera_picture%1.jpg"; //nombre de las imágenes capturadas desde la camara

	/**
	 * A niceness value passed to Process.setThreadPriority. onPause drops back to
	 * THREAD_PRIORITY_DEFAULT, and onCreate, onStart and onWindowFocusChanged(true) apply this
	 * value again.
	 */
	static final int MI_PRIORIDAD = -4; //prioridad del hilo mientras la aplicación está en primer plano

	/**
	 * getInstance returns one singleton chosen by API level. Below level 4 the PreEclair variant
	 * makes every call a no-op and reports DENSIDAD_BASE. Otherwise bitmap densities and decode
	 * options are really set.
	 */
	public abstract static class densificador { //Normalización de la densidad de los bitmaps según la versión de Android

		private static class EclairAndBeyond extends densificador{
			@Override
			public void poner_densidad(Bitmap bmp, int densidad){
				bmp.setDensity(densidad);
			}
			@Override
			public void asignar_bmp_options(BitmapFactory.Options escalar, BitmapFactory.Options no_escalar, int densidad_dibujo){
				// With inScaled and both densities preset, decodeResource resamples from 160 dpi
				// to densidad_dibujo, e.g. with densidad_dibujo 240 a 100 px drawable decodes at
				// 150 px. no_escalar keeps the source pixels untouched.
				escalar.inScaled = true;
				escalar.inDensity = DENSIDAD_BASE;
				escalar.inTargetDensity = densidad_dibujo;
				no_escalar.inScaled = false;
			}
			@Override
			public int get_densidad_hardware(DisplayMetrics dm){
				return dm.densityDpi;
			}
			/**
			 * The holder class is initialized only when getInstance first touches it, so the
			 * singleton is built lazily and exactly once by the class-loading rules.
			 */
			private static class Holder {
				private static final EclairAndBeyond sInstance = new EclairAndBeyond();
			} 
		}

		private static class PreEclair extends densificador{
			@Override
			public void poner_densidad(Bitmap bmp, int densidad){
			}
			@Override
			public void asignar_bmp_options(BitmapFactory.Options escalar, BitmapFactory.Options no_escalar, int densidad_dibujo){
			}
			@Override
			public int get_densidad_hardware(DisplayMetrics dm){
				return DENSIDAD_BASE;
			}
			private static class Holder {
				private static final PreEclair sInstance = new PreEclair();
			} 
		}

		public static densificador getInstance() {
			// Build.VERSION.SDK is the API level as a string, e.g. "3" parses to 3 and selects
			// PreEclair.
			return Integer.parseInt(Build.VERSION.SDK) < 4 ? PreEclair.Holder.sInstance : EclairAndBeyond.Holder.sInstance;
		} 

		public abstract void poner_densidad(Bitmap bmp, int densidad);
		public abstract void asignar_bmp_options(BitmapFactory.Options escalar, BitmapFactory.Options no_escalar, int densidad_dibujo);
		public abstract int get_densidad_hardware(DisplayMetrics dm);
	}
	public densificador mi_densificador;

	/**
	 * The reference canvas is 320 px wide at 160 dpi. calcular_medidas_pantalla_dibujo expresses
	 * every other width, scale and density as a ratio to these two values.
	 */
	public static final int ANCHO_BASE = 320;
	public static final int DENSIDAD_BASE = 160;
	public int ancho_dibujo_general = ANCHO_BASE;
	public int densidad_dibujo = DENSIDAD_BASE;
	public int densidad_pantalla = DENSIDAD_BASE;
	public int densidad_hardware = DENSIDAD_BASE;
	public float escala_dpi_pantalla; //factor entre el ancho de la pantalla y el ancho de dibujo
	public float escala_dpi_base; //factor entre el ancho de dibujo y el ancho base
	public float escala_dpi_absoluta; //factor entre el ancho de la pantalla y el ancho base
	/**
	 * Screens at least this many pixels wide get the _hdpi button images in
	 * actualiza_botones_dpi_dialogo.
	 */
	static final int LIMITE_ANCHO_PANTALLA_PASO_A_HDPI = 576;
	public Rect rect_pantalla_entera; //El rectángulo que ocupa toda la pantalla
	public Rect rect_pantalla_dibujo; //El rectángulo que ocupa toda el área de dibujo
	public int screen_width_pantalla;
	public int screen_height_pantalla;
	public int screen_width_dibujo;
	public int screen_height_dibujo;

	public static final int RES_DRAWABLE = 1; //se usa en: listar_recursos
	public static final int RES_RAW = 2; //se usa en: listar_recursos

	//valores enteros pre-calculados en las tres escalas
	int int_1_escalado_pantalla;
	int int_2_escalado_pantalla;
	int int_3_escalado_pantalla;
	int int_4_escalado_pantalla;
	int int_5_escalado_pantalla;
	int int_6_escalado_pantalla;
	int int_7_escalado_pantalla;
	int int_8_escalado_pantalla;
	int int_9_escalado_pantalla;
	int int_10_escalado_pantalla;

	/**
	 * Same integers 1..10 rounded through escala_dpi_base. Like the screen-scale set above, they
	 * hold 0 until calcular_medidas_pantalla_dibujo fills them.
	 */
	int int_1_escalado_base; 
	int int_2_escalado_base;
	int int_3_escalado_base;
	int int_4_escalado_base;
	int int_5_escalado_base;
	int int_6_escalado_base;
	int int_7_escalado_base;
	int int_8_escalado_base;
	int int_9_escalado_base;
	int int_10_escalado_base;

	/**
	 * Same integers through escala_dpi_absoluta, e.g. int_3_escalado_absoluto is 5 at scale 1.5
	 * (3*1.5+0.5 = 5.0). asigna_propiedades_marcador uses it to lift the points marker.
	 */
	int int_1_escalado_absoluto; 
	int int_2_escalado_absoluto; 
	int int_3_escalado_absoluto; 
	int int_4_escalado_absoluto; 
	int int_5_escalado_absoluto; 
	int int_6_escalado_absoluto; 
	int int_7_escalado_absoluto; 
	int int_8_escalado_absoluto; 
	int int_9_escalado_absoluto; 
	int int_10_escalado_absoluto; 

	/**
	 * Four colored dots built by cargar_puntazos_colores. Each _w2/_h2 pair holds half the final
	 * size, so callers can center a dot on a point by subtracting it.
	 */
	public Bitmap puntazo_rojo;
	public Bitmap puntazo_verde;
	public Bitmap puntazo_azul;
	public Bitmap puntazo_amarillo;
	public int puntazo_rojo_w2;
	public int puntazo_rojo_h2;
	public int puntazo_verde_w2;
	public int puntazo_verde_h2;
	public int puntazo_azul_w2;
	public int puntazo_azul_h2;
	public int puntazo_amarillo_w2;
	public int puntazo_amarillo_h2;
	/**
	 * Multiplies the source drawable size before absolute dpi scaling, e.g. a 20 px circle at 1.0
	 * on a screen with escala_dpi_absoluta 1.5 becomes 30 px with halves of 15.
	 */
	public float escala_puntazos_colores = 1.0F;
	/**
	 * Created only after all four dots load, so it stays null if any earlier step fails.
	 */
	public Paint paint_puntazos;

	/**
	 * fmt00 pads seconds to two digits (5 gives "05"), and fmt000 prints minutes without padding
	 * (7 gives "7"). fmt20ceros pads timestamps to a fixed 20 digits, so text order of file names
	 * matches numeric time order.
	 */
	DecimalFormat fmt00 = new DecimalFormat("00");
	DecimalFormat fmt000 = new DecimalFormat("##0");
	DecimalFormat fmt20ceros = new DecimalFormat("00000000000000000000");

	/**
	 * Preferences private to this activity. The single editor is shared by every writer, and each
	 * writer commits it, so any commit also writes puts that other code left pending.
	 */
	SharedPreferences mis_preferencias;
	SharedPreferences.Editor mis_preferencias_edit;

	/**
	 * Created in onCreate on the UI thread, so messages sent from the game worker thread or from
	 * the Timer thread are handled on the UI thread, where views may be touched.
	 */
	public mi_tipo_handler mi_handler;
	smt_view mi_sview; //vista

	public mi_linearlayout mi_ll_pantalla;
	public LinearLayout mi_ll_tablero;
	public ViewFlipper mi_vf_juego;
	public ViewFlipper mi_vf_menus;
	/**
	 * Shown child of mi_vf_menus: 0 for the menus in mi_flip_0, 1 for the loading view in
	 * mi_flip_1. muestra_base_menu and flip_overlay_menus keep it in step with the flipper.
	 */
	public int flip_actual;
	public LinearLayout mi_flip_0;
	public LinearLayout mi_flip_1;
	/**
	 * Toggled by flip_viewflipper_juego each time the game flipper moves between the menu overlay
	 * and the board.
	 */
	public int juego_flip_actual;
	public FrameLayout mi_fl_juguete;
	public LinearLayout mi_ll_mensaje_final;
	public FrameLayout mi_fl_marcadores;
	/**
	 * The four text lines of the end-of-game message, added to mi_ll_mensaje_final in onCreate.
	 */
	public TextView[] mi_mf_linea = new TextView[4];	
	public TextView mi_marcador_tiempo;
	public TextView mi_marcador_piezas;
	public TextView mi_marcador_movimientos;
	public TextView mi_marcador_puntos;
	public ImageView mi_ll_miniatura;
	public Bitmap imagen_mini;

	/**
	 * Set once in onCreate by hay_camara. When false, the picture-source cycle in the mode menu
	 * jumps from the phone gallery straight back to numbers.
	 */
	boolean camara_disponible = false;
	/**
	 * Effective music and effect volumes are each multiplied by vol_toggle, so vol_toggle 0 mutes
	 * both while keeping the sliders, e.g. vol_musica 0.8 with toggle 1 plays at 0.8.
	 */
	public float vol_musica;
	public float vol_efectos;
	public float vol_toggle;
	public PantallaMenuSMT menu_completo;
	public Menu_Inicio menu_inicio;
	public Menu_Opciones menu_opciones;
	public Menu_Modo menu_modo;
	public Menu_Ayuda menu_ayuda;
	click_boton_menu cbm;
	click_checkbox_menu ccm;
	/**
	 * Holds one of the MENU_* constants. It is persisted by guardar_estado_actual and selects the
	 * menu that recuperar_estado_guardado reopens.
	 */
	public int menu_actual = 0;
	/**
	 * Tint color and midpoint handed to the marco constructor. They default to gray 96 and
	 * midpoint 74, and the color dialog changes them.
	 */
	public int color_marco;
	public int color_marco_pm;
	LinearLayout_Publicidad ll_mi_anuncio = null;
	public LinearLayout ll_contenedor_anuncio;
	public LinearLayout ll_cargando;
	/**
	 * Row id returned by insertar_record, so the records dialog can mark the new entry, or -1 when
	 * there is none.
	 */
	long id_ultimo_record = -1;
	boolean es_record;
	/**
	 * Set by cargar_preferencias when a newer version starts from the menu state, and consumed
	 * once in onCreate.
	 */
	boolean mostrar_changelog = false;
	public int mi_puntuacion = 0; //puntuación actual
	public int max_piezas_colocadas = 0; //número máximo de piezas correctamente acomodadas
	public int contador_descolocaciones = 0; //número de veces que se descolocaron las piezas
	public int contador_pistas = 0; //número de veces que se usó la pista
	String path_sd = ""; //ruta a la carpeta del juego en la tarjeta SD

	int v_act; //versión actual
	int v_ult; //versión del último changelog mostrado

	boolean puzle_resuelto = false; //indica si dentro del juego, se resolvió el puzle o todavía no

	public boolean aplicacion_preparada = false; //true: ya se cargó el estado guardado
	/**
	 * onKeyDown ignores Back while this is true. It stays true until recuperar_estado_guardado
	 * runs, and a game start or rebuild sets it again until the board is ready.
	 */
	public boolean trabajando = true; //para evitar ingreso de acciones en la interfaz de usuario.

	/**
	 * Each flag blocks opening a second copy of its dialog and tells limpieza_antes_de_salir which
	 * dialogs to dismiss. The matching ready listener clears it.
	 */
	boolean mostrando_dialogo_color = false;
	boolean mostrando_dialogo_volumen = false;
	boolean mostrando_dialogo_confirmar = false;
	boolean mostrando_dialogo_acerca = false;
	boolean mostrando_dialogo_records = false;
	boolean mostrando_dialogo_nombre_record = false;

	/**
	 * Each listener is created once in onCreate and reused by every dialog instance of that kind.
	 */
	DialogoVolumen dialogo_volumen; valores_DialogoVolumen procesar_dialogo_volumen;
	DialogoColorMarco dialogo_color; valores_DialogoColorMarco procesar_dialogo_color;
	DialogoConfirmar dialogo_confirmar; valores_DialogoConfirmar procesar_dialogo_confirmar;
	DialogoAcerca dialogo_acerca; valores_DialogoAcerca procesar_dialogo_acerca;
	DialogoRecords dialogo_records; valores_DialogoRecords procesar_dialogo_records;
	DialogoNombreRecord dialogo_nombre_record; valores_DialogoNombreRecord procesar_dialogo_nombre_record;
	DialogoRatingKorea dialogo_rating_korea;
	/**
	 * onStart dismisses this progress dialog if it is showing.
	 */
	ProgressDialog dlg_progreso = null;

	/**
	 * Persisted by the check box listener under PREF_MOVIMIENTO_SUAVE.
	 */
	public boolean movimiento_suave = true;
	public boolean marcar_casillas_en_vez_de_tintar = true;
	public int ancho_maximo_dibujo; //ancho máximo utilizable para el tablero dentro del área de dibujo

	/**
	 * One row per screen class, with candidate drawing widths indexed by calidad_actual, where -1
	 * means draw at the full screen width. E.g. a 480 px screen uses calidades_media, so calidad 1
	 * draws at 320 and is scaled up 1.5 times.
	 */
	public int[] calidades_baja = {-1};
	public int[] calidades_media = {-1,320};
	public int[] calidades_alta = {-1,480,320};
	public int [][]calidades = {calidades_baja,calidades_media,calidades_alta};
	public int mi_tipo_calidades = 0; //0: baja, 1: media, 2: alta
	/**
	 * Changed by the quality button and compared with calidad_inicial. A difference on leaving the
	 * options menu asks to restart, because the drawing width is fixed once in onCreate.
	 */
	public int calidad_actual = 0; //índice a calidades
	public int calidad_inicial = 0;

	/**
	 * Filled by asignar_bmp_options in onCreate. bmp_options scales resources to the drawing
	 * density, and the other keeps their original pixels.
	 */
	public BitmapFactory.Options bmp_options,bmp_options_no_escalar;

	public tablero mi_tablero = null;
	public marco mi_marco = null;

	/**
	 * Read by the Timer thread as well, and the clock only advances while this is ESTADO_JUGANDO.
	 */
	public int estado_actual = ESTADO_MENU;
	int tiempo_m = 0; //tiempo actual (minutos)
	int tiempo_s = 0; //tiempo actual (segundos)
	int tmp_fondo_actual = 0; //índice a fondos disponibles

	/**
	 * Choices from the mode menu: numbers or picture, picture source, selected index per source
	 * and board side. They are loaded from and saved to the PREF_TMP_* keys and read by
	 * iniciar_el_juego.
	 */
	public boolean tmp_puzle_numeros;
	public int tmp_fuente_imagen;
	public String tmp_ruta_imagen;
	public int tmp_indice_imagen_interna;
	public int tmp_indice_imagen_galeria;
	public int tmp_indice_imagen_camara;
	public int tmp_tamano_puzle;

	/**
	 * Each entry wraps one resource id in an int[]. Entry 0 is fondo_tablero, so the internal
	 * picture index i maps to entry i+1 in iniciar_el_juego.
	 */
	ArrayList<int[]> imagenes_disponibles = new ArrayList<int[]>();
	ArrayList<int[]> fondos_disponibles = new ArrayList<int[]>();
	int musica_actual = 0; // índice a la cola de música
	/**
	 * Filled with the bgm_ raw resources. cancion_terminada advances musica_actual modulo its
	 * size, so the queue plays in order and wraps.
	 */
	ArrayList<int[]> cola_musica = new ArrayList<int[]>();
	private SoundPool mi_soundpool;
	/**
	 * Sound ids returned by SoundPool.load, indexed by the SONIDO_* constants.
	 */
	private int[] mi_soundpoolmap;
	public MediaPlayer mi_mediaplayer;

	Records mis_records;

	/**
	 * Stored as ints under PREF_ESTADO_MENU_ACTUAL, so changing these numbers changes which menu a
	 * saved session reopens.
	 */
	public static final int MENU_PRINCIPAL = 1;
	public static final int MENU_OPCIONES = 2;
	public static final int MENU_MODO = 3;
	public static final int MENU_AYUDA = 4;

	/**
	 * Message codes handled by mi_tipo_handler. Code 1 shows the loading view, and the others are
	 * listed in its switch.
	 */
	public static final int MSG_MOSTRAR_CARGANDO = 1;
	public static final int MSG_VACIAR_OVERLAY = 4;
	public static final int MSG_INICIAR_JUEGO = 5;
	public static final int MSG_MOSTRAR_RECORDS = 6;
	public static final int MSG_ANIMAR_ENTRADA_TABLERO = 7;
	public static final int MSG_ANIMAR_SALIDA_TABLERO = 8;
	public static final int MSG_PONER_FONDO_MARCO = 9;
	public static final int MSG_DIBUJAR_MARCADORES = 10;
	public static final int MSG_CONMUTA_MINIATURA = 11;
	public static final int MSG_ASIGNA_PROPIEDADES_MARCADORES = 12;
	public static final int MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL = 13;
	public static final int MSG_ACTUALIZA_IMAGEN_MINI = 14;

	/**
	 * calcula_puntuacion adds PUNTOS_PIEZA for the best count of placed pieces and subtracts the
	 * other four, with the first hint free.
	 */
	public static final int PUNTOS_MOVIMIENTO = 10; //por cada movimiento
	public static final int PUNTOS_PIEZA = 1000; //por cada pieza correctamente acomodada
	public static final int PUNTOS_TIEMPO = 5; //por cada segundo transcurrido
	public static final int PUNTOS_DESCOLOCAR = 15; //por cada descolocación
	public static final int PUNTOS_PISTA = 50; //por cada uso de la pista

	/**
	 * Indices into mi_soundpoolmap, passed to playSound.
	 */
	static final int SONIDO_DESLIZAR = 0;
	static final int SONIDO_FANFARRIA = 1;

	static final String PREF_COLOR_MARCO = "color_marco";
	static final String PREF_COLOR_MARCO_PM = "color_marco_pm";
	static final String PREF_VOLUMEN_MUSICA = "volumen_musica";
	static final String PREF_VOLUMEN_EFECTOS = "volumen_efectos";
	static final String PREF_VOLUMEN_TOGGLE = "volumen_toggle";
	static final String PREF_MOVIMIENTO_SUAVE = "movimiento_suave";
	static final String PREF_MARCAR_CASILLA_BIEN_EN_VEZ_DE_TINTAR = "marcar_casilla_no_tintar";
	static final String PREF_CALIDAD_GRAFICA = "calidad_grafica";

	/**
	 * Written by guardar_estado_actual and read back by recuperar_estado_guardado. State and menu
	 * values are stored as ints.
	 */
	static final String PREF_ESTADO_ESTADO_ACTUAL = "estado_estado_actual"; 
	static final String PREF_ESTADO_MENU_ACTUAL = "estado_menu_actual"; 
	static final String PREF_ESTADO_NUM_MOVIMIENTOS = "estado_num_movimientos";
	static final String PREF_ESTADO_ULTIMO_MOVIMIENTO = "estado_ultimo_movimiento";
	static final String PREF_ESTADO_TIEMPO_M = "estado_tiempo_m";
	static final String PREF_ESTADO_TIEMPO_S = "estado_tiempo_s";
	static final String PREF_ESTADO_MI_PUNTUACION = "estado_mi_puntuacion";
	static final String PREF_ESTADO_MAX_PIEZAS_COLOCADAS = "estado_max_piezas_colocadas";
	static final String PREF_ESTADO_CONTADOR_DESCOLOCACIONES = "estado_contador_descolocaciones";
	static final String PREF_ESTADO_CONTADOR_PISTAS = "estado_contador_pistas";
	static final String PREF_ESTADO_POSICION_PIEZAS = "estado_posicion_piezas";
	static final String PREF_ESTADO_NUMERO_CANCION = "estado_numero_cancion";
	static final String PREF_ESTADO_POSICION_CANCION = "estado_posicion_cancion";
	/**
	 * These numbers are persisted, and cargar_preferencias compares the saved state with the
	 * literal 3, so ESTADO_MENU must keep the value 3.
	 */
	public static final int ESTADO_PAUSADO = 0;
	public static final int ESTADO_JUGANDO = 1;
	public static final int ESTADO_DETENIDO = 2;
	public static final int ESTADO_MENU = 3;
	public static final int ESTADO_ANIMA_ENTRADA_MARCO = 4;
	public static final int ESTADO_ANIMA_MENSAJE_FINAL = 5;
	
	/**
	 * Stores the versionCode whose changelog was last shown. onCreate writes v_act here after
	 * showing it, so each version shows it only once.
	 */
	static final String PREF_VERSION_ULTIMO_CHANGELOG = "version_ultimo_changelog";
	static final String PREF_TMP_TAMANO_PUZLE = "tmp_tamano_puzle";
	static final String PREF_TMP_PUZLE_NUMEROS = "tmp_puzle_numeros";
	static final String PREF_TMP_PUZLE_FUENTE_IMAGEN = "tmp_puzle_fuente_imagen";
	static final String PREF_TMP_PUZLE_RUTA_IMAGEN = "tmp_ruta_imagen";
	static final String PREF_TMP_PUZLE_INDICE_IMAGEN = "tmp_indice_imagen";
	static final String PREF_TMP_PUZLE_INDICE_IMAGEN_GALERIA = "tmp_indice_imagen_galeria";
	static final String PREF_TMP_PUZLE_INDICE_IMAGEN_CAMARA = "tmp_indice_imagen_camara";

	/**
	 * Persisted as ints under PREF_TMP_PUZLE_FUENTE_IMAGEN. The mode-menu button cycles through
	 * them in click_boton_menu.
	 */
	static final int FUENTE_IMAGEN_GALERIA_INTERNA = 0;
	static final int FUENTE_IMAGEN_GALERIA_TELEFONO = 1;
	static final int FUENTE_IMAGEN_CAMARA = 2;
	/**
	 * Checked before the picker or camera is launched. At this count the button shows the no-room
	 * dialog instead.
	 */
	static final int MAXIMO_NUMERO_IMAGENES_GALERIA_Y_CAMARA = 20;

	/**
	 * Selectors for escalar_dpi and its float and inverse forms. Any other value returns the
	 * measure unscaled.
	 */
	public static final int ESCALA_PANTALLA = 1;
	public static final int ESCALA_BASE = 2;
	public static final int ESCALA_ABSOLUTA=3;
	/**
	 * Limits each records list in limpiar_records and titles the records dialog "Top 10".
	 */
	static final int TOP_RECORDS = 10; //los mejores 10.

	/**
	 * State is saved while a game is still ESTADO_JUGANDO, which recuperar_estado_guardado
	 * rebuilds like a paused game. pedir_confirmacion then switches to ESTADO_PAUSADO, so the
	 * Timer stops counting while the app is away and the pause dialog waits on return.
	 */
	@Override
	public void onPause() {
		pausar_musica();

		guardar_estado_actual();

		try{
			//si no existe el objeto ll_mi_anuncio, falla
			ll_mi_anuncio.parar_reloj_anuncio();
		} catch(Exception e){
		}

		//si estaba jugando, el juego queda pausado esperando confirmación
		if (!mostrando_dialogo_confirmar && estado_actual==ESTADO_JUGANDO){
			pedir_confirmacion(CONFIRMAR_SALIDA_AL_MENU);
		}

		// Drops the raised priority while in the background. onStart and onWindowFocusChanged
		// raise it again.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
		super.onPause();
	}

	/**
	 * Releases in a fixed order: it stops the clock without resetting the time, stops and releases
	 * the player and sound pool, sets smt_view's animacion_mensaje_final_terminada, dismisses any
	 * open dialogs, closes the records and frees the ad layout. Each step has its own try, so a
	 * null field or a failure does not skip the rest.
	 */
	private void limpieza_antes_de_salir(){
		parar_reloj(false);
		try{
			mi_mediaplayer.stop();
		} catch(Exception e){
		}

		try{
			mi_mediaplayer.release();
		} catch(Exception e){
		}

		try{
			mi_soundpool.release();
		} catch(Exception e){
		}

		try{
			mi_sview.animacion_mensaje_final_terminada = true;
		} catch (Exception e){
		}

		if (mostrando_dialogo_confirmar){
			try{
				dialogo_confirmar.dismiss();
			} catch(Exception e){
			}
		}

		if (mostrando_dialogo_volumen){
			try{
				dialogo_volumen.dismiss();
			} catch(Exception e){
			}
		}

		if (mostrando_dialogo_color){
			try{
				dialogo_color.dismiss();
			} catch(Exception e){
			}
		}

		if (mostrando_dialogo_acerca){
			try{
				dialogo_acerca.dismiss();
			} catch(Exception e){
			}
		}

		if (mostrando_dialogo_records){
			try{
				dialogo_records.dismiss();
			} catch(Exception e){
			}
		}

		if (mostrando_dialogo_nombre_record){
			try{
				dialogo_nombre_record.dismiss();
			} catch(Exception e){
			}
		}

		try{
			mis_records.close();
		} catch(Exception e){
		}

		try{
			ll_mi_anuncio.liberar_todo();
			ll_mi_anuncio = null;
		} catch(Exception e){
			//ya estaba vacío
		}
	}

	@Override
	public void onWindowFocusChanged(boolean foco) {
		super.onWindowFocusChanged(foco);
		// Only gaining focus acts, by restoring the priority and resuming music. Losing focus is
		// left to onPause.
		if (foco){
			android.os.Process.setThreadPriority(MI_PRIORIDAD);
			continuar_musica();
		}
	}

	@Override
	public void onDestroy() {
		limpieza_antes_de_salir();
		super.onDestroy();
	}

	/**
	 * E.g. a 480x800 screen with calidad_actual 1 picks calidades_media[1] = 320, giving a drawing
	 * area of 320x533. The scales are pantalla 1.5, base 1.0 and absoluta 1.5, densidad_dibujo is
	 * 160 and densidad_pantalla is 240.
	 */
	public void calcular_medidas_pantalla_dibujo(int width, int height){
		screen_width_pantalla = width;
		screen_height_pantalla = height;
		
		//el ancho real del area de dibujo.
		if (screen_width_pantalla<=320){
			mi_tipo_calidades = 0;
		} else if (screen_width_pantalla<=480){
			mi_tipo_calidades = 1;
		} else {
			mi_tipo_calidades = 2;
		}
		// -1 marks the full-screen-width option in every quality row.
		if (calidades[mi_tipo_calidades][calidad_actual]==-1){
			ancho_dibujo_general = screen_width_pantalla;
		} else {
			ancho_dibujo_general = calidades[mi_tipo_calidades][calidad_actual];
		}
		
		rect_pantalla_entera = new Rect(0, 0, screen_width_pantalla, screen_height_pantalla);
		screen_width_dibujo = ancho_dibujo_general;
		// Keeps the screen aspect ratio with integer division, e.g. 800*320/480 = 533 after
		// truncation.
		screen_height_dibujo = screen_height_pantalla*ancho_dibujo_general/screen_width_pantalla;
		rect_pantalla_dibujo = new Rect(0,0,screen_width_dibujo,screen_height_dibujo);
		escala_dpi_pantalla = (float)screen_width_pantalla/(float)screen_width_dibujo;
		escala_dpi_base = (float)screen_width_dibujo/(float)ANCHO_BASE;
		escala_dpi_absoluta = (float)screen_width_pantalla/(float)ANCHO_BASE;
		// Scales 160 dpi by the drawing-to-base ratio, e.g. a 480 px drawing width gives
		// escala_dpi_base 1.5 and densidad_dibujo 240, which bmp_options then targets.
		densidad_dibujo = (int) ((float)DENSIDAD_BASE * escala_dpi_base);
		densidad_pantalla = (int) ((float)DENSIDAD_BASE * escala_dpi_absoluta);

		int_1_escalado_pantalla = escalar_dpi(1, ESCALA_PANTALLA);
		int_2_escalado_pantalla = escalar_dpi(2, ESCALA_PANTALLA);
		int_3_escalado_pantalla = escalar_dpi(3, ESCALA_PANTALLA);
		int_4_escalado_pantalla = escalar_dpi(4, ESCALA_PANTALLA);
		int_5_escalado_pantalla = escalar_dpi(5, ESCALA_PANTALLA);
		int_6_escalado_pantalla = escalar_dpi(6, ESCALA_PANTALLA);
		int_7_escalado_pantalla = escalar_dpi(7, ESCALA_PANTALLA);
		int_8_escalado_pantalla = escalar_dpi(8, ESCALA_PANTALLA);
		int_9_escalado_pantalla = escalar_dpi(9, ESCALA_PANTALLA);
		int_10_escalado_pantalla = escalar_dpi(10, ESCALA_PANTALLA);

		int_1_escalado_base = escalar_dpi(1, ESCALA_BASE);
		int_2_escalado_base = escalar_dpi(2, ESCALA_BASE);
		int_3_escalado_base = escalar_dpi(3, ESCALA_BASE);
		int_4_escalado_base = escalar_dpi(4, ESCALA_BASE);
		int_5_escalado_base = escalar_dpi(5, ESCALA_BASE);
		int_6_escalado_base = escalar_dpi(6, ESCALA_BASE);
		int_7_escalado_base = escalar_dpi(7, ESCALA_BASE);
		int_8_escalado_base = escalar_dpi(8, ESCALA_BASE);
		int_9_escalado_base = escalar_dpi(9, ESCALA_BASE);
		int_10_escalado_base = escalar_dpi(10, ESCALA_BASE);

		int_1_escalado_absoluto = escalar_dpi(1, ESCALA_ABSOLUTA);
		int_2_escalado_absoluto = escalar_dpi(2, ESCALA_ABSOLUTA);
		int_3_escalado_absoluto = escalar_dpi(3, ESCALA_ABSOLUTA);
		int_4_escalado_absoluto = escalar_dpi(4, ESCALA_ABSOLUTA);
		int_5_escalado_absoluto = escalar_dpi(5, ESCALA_ABSOLUTA);
		int_6_escalado_absoluto = escalar_dpi(6, ESCALA_ABSOLUTA);
		int_7_escalado_absoluto = escalar_dpi(7, ESCALA_ABSOLUTA);
		int_8_escalado_absoluto = escalar_dpi(8, ESCALA_ABSOLUTA);
		int_9_escalado_absoluto = escalar_dpi(9, ESCALA_ABSOLUTA);
		int_10_escalado_absoluto = escalar_dpi(10, ESCALA_ABSOLUTA);

		//si la pantalla es poco alargada, se limita el ancho para que el tablero quepa en altura
		ancho_maximo_dibujo = screen_width_dibujo;
		// E.g. 480x640 at full quality: 640/480 = 1.33 is below 1.5, so ancho_maximo_dibujo
		// becomes (int)(640/1.5) = 426 instead of 480.
		if ((float)screen_height_pantalla/(float)screen_width_pantalla<1.5F){
			ancho_maximo_dibujo = (int)(screen_height_dibujo / 1.5F);
		}
	}

	/**
	 * Order matters here. Preferences load before calcular_medidas_pantalla_dibujo because
	 * calidad_actual picks the drawing width, and the measurements come before the bitmap options
	 * and the dots that scale by them. The handler exists before anything posts to it, and
	 * setContentView comes before findViewById. State restoration is posted last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		android.os.Process.setThreadPriority(MI_PRIORIDAD);

		// Keeps a trailing slash, so file names are appended directly throughout.
		path_sd = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SlideMyTiles/";
		if (!SMPNST){
			Date d = new Date();
			File carpeta = new File(path_sd);
			// The .nomedia file tells the Android media scanner to skip this folder, so saved
			// puzzle pictures stay out of the phone's gallery.
			carpeta.mkdirs();
			File nomedia = new File(path_sd+".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			//las imágenes sin fecha en el nombre se renombran con la fecha actual
			String nombre_sin_fecha = ARCHIVO_CAMARA;
			String nombre_con_fecha = ARCHIVO_CAMARA;
			nombre_sin_fecha = nombre_sin_fecha.replace("%1", "");
			// Both legacy files get the same timestamp from d, e.g. "_" plus getTime padded to 20
			// digits.
			nombre_con_fecha = nombre_con_fecha.replace("%1", "_"+fmt20ceros.format(d.getTime()));
			File camara_sin_fecha = new File(path_sd + nombre_sin_fecha);
			File camara_con_fecha = new File(path_sd + nombre_con_fecha);
			if (camara_sin_fecha.exists()) {
				camara_sin_fecha.renameTo(camara_con_fecha);
			}

			nombre_sin_fecha = ARCHIVO_GALERIA;
			nombre_con_fecha = ARCHIVO_GALERIA;
			nombre_sin_fecha = nombre_sin_fecha.replace("%1", "");
			nombre_con_fecha = nombre_con_fecha.replace("%1", "_"+fmt20ceros.format(d.getTime()));
			File galeria_sin_fecha = new File(path_sd + nombre_sin_fecha);
			File galeria_con_fecha = new File(path_sd + nombre_con_fecha);
			if (galeria_sin_fecha.exists()) {
				galeria_sin_fecha.renameTo(galeria_con_fecha);
			}

		}

		// Opens the camera once at startup, and the result stays fixed for this activity's
		// lifetime.
		camara_disponible = hay_camara();

		mi_densificador = densificador.getInstance();

		// Listeners must exist before any dialog is built, including the changelog dialog shown a
		// few steps below.
		procesar_dialogo_color = new valores_DialogoColorMarco();
		procesar_dialogo_volumen = new valores_DialogoVolumen();
		procesar_dialogo_confirmar = new valores_DialogoConfirmar();
		procesar_dialogo_acerca = new valores_DialogoAcerca();
		procesar_dialogo_records = new valores_DialogoRecords();
		procesar_dialogo_nombre_record = new valores_DialogoNombreRecord();

		cargar_preferencias();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The real dpi on API 4 and above, otherwise 160. The *_sin_escalar bitmap helpers stamp
		// this density so their pixels are drawn one to one.
		densidad_hardware = mi_densificador.get_densidad_hardware(dm);

		calcular_medidas_pantalla_dibujo(dm.widthPixels,dm.heightPixels);	

		bmp_options = new BitmapFactory.Options(); //escala según la densidad de dibujo
		bmp_options_no_escalar = new BitmapFactory.Options(); //mantiene los pixels originales

		// PreEclair leaves both option objects at their defaults.
		try{
			mi_densificador.asignar_bmp_options(bmp_options, bmp_options_no_escalar, densidad_dibujo);
		} catch(Exception e){
		}

		// menu_completo is still null here, so mostrar_changelog skips its freeze message. Storing
		// v_act makes the next start compare equal and skip the changelog.
		if (mostrar_changelog){
			mostrar_changelog = false;
			mostrar_changelog();
			mis_preferencias_edit.putInt(PREF_VERSION_ULTIMO_CHANGELOG, v_act);
			mis_preferencias_edit.commit();
		}

		mis_records = new Records(this);
		cargar_puntazos_colores();
		mi_handler = new mi_tipo_handler();

		// Placed into mi_flip_1 by muestra_base_menu and hidden again by MSG_VACIAR_OVERLAY.
		ll_cargando = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cargando, null);
		ll_cargando.setWillNotCacheDrawing(true);

		imagenes_disponibles.add(new int[]{R.drawable.fondo_tablero}); //el 0 sin imagen (numérico por defecto)
		// Name prefixes sort resources: tab_ for puzzle pictures, bg_ for backgrounds and bgm_ for
		// music. Their order follows whatever order getDeclaredFields returns.
		ArrayList<String> mis_drawables = listar_recursos(RES_DRAWABLE);
		for (int i=0; i<mis_drawables.size(); i++){
			if (mis_drawables.get(i).startsWith("tab_")){
				imagenes_disponibles.add(new int[]{id_drawable_por_nombre(mis_drawables.get(i))});
			} else if (mis_drawables.get(i).startsWith("bg_")){
				fondos_disponibles.add(new int[]{id_drawable_por_nombre(mis_drawables.get(i))});
			}
		}
		ArrayList<String> mis_raws = listar_recursos(RES_RAW);
		for (int i=0; i<mis_raws.size(); i++){
			if (mis_raws.get(i).startsWith("bgm_")){
				cola_musica.add(new int[]{id_raw_por_nombre(mis_raws.get(i))});
			}
		}

		// Start in the menu state, whatever was saved. recuperar_estado_guardado decides the real
		// state later.
		estado_actual = ESTADO_MENU;

		setContentView(R.layout.main);
		mi_sview = (smt_view) findViewById(R.id.smt_view);
		mi_ll_pantalla = (mi_linearlayout) findViewById(R.id.ll_pantalla);
		// Touches on the whole screen layout are passed to smt_view, which acts as the
		// OnTouchListener.
		mi_ll_pantalla.setOnTouchListener(mi_sview);
		mi_ll_pantalla.setWillNotCacheDrawing(true);
		mi_ll_tablero = (LinearLayout) findViewById(R.id.ll_tablero);
		mi_ll_tablero.setWillNotCacheDrawing(true);
		mi_vf_juego = (ViewFlipper) findViewById(R.id.vf_juego);
		mi_vf_juego.setWillNotCacheDrawing(true);
		mi_vf_menus = (ViewFlipper) findViewById(R.id.vf_menus);
		mi_vf_menus.setWillNotCacheDrawing(true);

		mi_fl_juguete = (FrameLayout) findViewById(R.id.fl_juguete);
		mi_fl_juguete.setWillNotCacheDrawing(true);
		mi_fl_marcadores = (FrameLayout) findViewById(R.id.fl_marcadores);
		mi_fl_marcadores.setWillNotCacheDrawing(true); 

		//inicialización de marcadores y miniatura
		mi_marcador_tiempo = new TextView(this);
		mi_marcador_tiempo.setWillNotCacheDrawing(true);
		// Marker positions and fonts are set later by asigna_propiedades_marcadores, once mi_marco
		// has computed their rectangles.
		mi_fl_marcadores.addView(mi_marcador_tiempo);
		mi_marcador_piezas = new TextView(this);
		mi_marcador_piezas.setWillNotCacheDrawing(true);
		mi_fl_marcadores.addView(mi_marcador_piezas);
		mi_marcador_movimientos = new TextView(this);
		mi_marcador_movimientos.setWillNotCacheDrawing(true);
		mi_fl_marcadores.addView(mi_marcador_movimientos);
		mi_marcador_puntos = new TextView(this);
		mi_marcador_puntos.setWillNotCacheDrawing(true);
		mi_fl_marcadores.addView(mi_marcador_puntos);
		mi_ll_miniatura = new ImageView(this);
		mi_ll_miniatura.setWillNotCacheDrawing(true);
		mi_fl_marcadores.addView(mi_ll_miniatura);
		mi_ll_mensaje_final = (LinearLayout) findViewById(R.id.ll_mensaje_final);
		mi_ll_mensaje_final.setWillNotCacheDrawing(true);
		//líneas del mensaje final
		for (int i=0;i<4;i++){
			mi_mf_linea[i] = new TextView(this);
			mi_mf_linea[i].setWillNotCacheDrawing(true);
			mi_ll_mensaje_final.addView(mi_mf_linea[i]);
		}

		//publicidad solo en la versión Lite
		ll_contenedor_anuncio = (LinearLayout) findViewById(R.id.ll_contenedor_anuncio);
		if (SMPNST){
			ll_mi_anuncio = new LinearLayout_Publicidad(this, PUBLISHER_ID_DE_ESTA_APLICACION, SMPNST);
			ll_contenedor_anuncio.addView(ll_mi_anuncio);
			ll_contenedor_anuncio.setVisibility(View.VISIBLE);
			// Registers the emulator as a test device with the ad layout.
			ll_mi_anuncio.addTestDevice(LinearLayout_Publicidad.TEST_EMULATOR);
		}

		mi_flip_0 = (LinearLayout) findViewById(R.id.flip_0);
		mi_flip_1 = (LinearLayout) findViewById(R.id.flip_1);
		flip_actual = 0;
		juego_flip_actual = 0;

		mi_mediaplayer = new MediaPlayer();
		mi_mediaplayer.setLooping(false);
		// Looping is off because cancion_terminada advances through cola_musica instead of
		// repeating one track.
		mi_mediaplayer.setOnCompletionListener(new cancion_terminada());
		mi_mediaplayer.setVolume(vol_musica*vol_toggle,vol_musica*vol_toggle);

		inicia_sonido();

		menu_completo = new PantallaMenuSMT(this);
		menu_inicio = new Menu_Inicio(this);
		menu_opciones = new Menu_Opciones(this);
		menu_modo = new Menu_Modo(this);
		menu_ayuda = new Menu_Ayuda(this);
		cbm = new click_boton_menu();
		ccm = new click_checkbox_menu();

		// Dismissing the rating dialog here ties its lifetime to the delay before restoration.
		Runnable r = new Runnable(){
			@Override
			public void run(){
				if (RATING_KOREA){
					dialogo_rating_korea.dismiss();
					dialogo_rating_korea = null;
				}
				recuperar_estado_guardado();
			}
		};

		//en Corea se muestra el rating unos segundos antes de empezar
		int t = 0;
		if (RATING_KOREA){
			mostrar_rating_korea();
			t = 4000;
		}

		// Even with t = 0 the runnable waits in the message queue, so restoration runs only after
		// the lifecycle calls in progress have returned.
		mi_handler.postDelayed(r, t);
	}

	/**
	 * Restarts the ad clock, closes a leftover progress dialog, lets smt_view draw again and
	 * resumes music. The ad call throws when no ad layout exists, and that is swallowed.
	 */
	@Override
	public void onStart(){
		super.onStart();
		android.os.Process.setThreadPriority(MI_PRIORIDAD);

		try{
			ll_mi_anuncio.iniciar_reloj_anuncio();
		}catch(Exception e){
		}

		if (dlg_progreso != null && dlg_progreso.isShowing()){
			dlg_progreso.dismiss();
		}

		mi_sview.suspendida = false;

		continuar_musica();
	}

	private void mostrar_rating_korea(){
		dialogo_rating_korea = new DialogoRatingKorea(this);
		dialogo_rating_korea.show();
	}

	/**
	 * Each dot is built only if the previous one succeeded, so a failed decode or allocation stops
	 * the chain and leaves later dots and paint_puntazos null. E.g. a 20x20 circle at scale 1.0
	 * and absolute scale 1.5 gives 30x30 with halves of 15.
	 */
	private void cargar_puntazos_colores(){
		int w;
		int h;
		// Decoded unscaled, so its final size depends only on escala_puntazos_colores and the
		// absolute dpi scale applied below.
		Bitmap bmp = bitmap_de_recurso_sin_escalar(R.drawable.circulo_rojo,true);
		if (bmp!=null){
			w = (int)(bmp.getWidth() * escala_puntazos_colores);
			h = (int)(bmp.getHeight()* escala_puntazos_colores);
			w = escalar_dpi(w,ESCALA_ABSOLUTA);
			h = escalar_dpi(h,ESCALA_ABSOLUTA);
			puntazo_rojo = crear_bitmap(bmp,null,w,h,true);
			if (puntazo_rojo!=null){
				puntazo_rojo_w2 = w / 2;
				puntazo_rojo_h2 = h / 2;

				// The source is recycled only after its scaled copy exists.
				bmp.recycle();
				bmp = bitmap_de_recurso_sin_escalar(R.drawable.circulo_verde,true);
				if (bmp!=null){
					w = (int)(bmp.getWidth() * escala_puntazos_colores);
					h = (int)(bmp.getHeight()* escala_puntazos_colores);
					w = escalar_dpi(w,ESCALA_ABSOLUTA);
					h = escalar_dpi(h,ESCALA_ABSOLUTA);
					puntazo_verde = crear_bitmap(bmp,null,w,h,true);
					if (puntazo_verde!=null){
						puntazo_verde_w2 = w / 2;
						puntazo_verde_h2 = h / 2;

						bmp.recycle();

						bmp = bitmap_de_recurso_sin_escalar(R.drawable.circulo_azul,true);
						if (bmp!=null){
							w = (int)(bmp.getWidth() * escala_puntazos_colores);
							h = (int)(bmp.getHeight()* escala_puntazos_colores);
							w = escalar_dpi(w,ESCALA_ABSOLUTA);
							h = escalar_dpi(h,ESCALA_ABSOLUTA);
							puntazo_azul = crear_bitmap(bmp,null,w,h,true);
							if (puntazo_azul!=null){
								puntazo_azul_w2 = w / 2;
								puntazo_azul_h2 = h / 2;

								bmp.recycle();

								bmp = bitmap_de_recurso_sin_escalar(R.drawable.circulo_amarillo,true);
								if (bmp!=null){
									w = (int)(bmp.getWidth() * escala_puntazos_colores);
									h = (int)(bmp.getHeight()* escala_puntazos_colores);
									w = escalar_dpi(w,ESCALA_ABSOLUTA);
									h = escalar_dpi(h,ESCALA_ABSOLUTA);
									puntazo_amarillo = crear_bitmap(bmp,null,w,h,true);
									if (puntazo_amarillo!=null){
										puntazo_amarillo_w2 = w / 2;
										puntazo_amarillo_h2 = h / 2;

										bmp.recycle();

										paint_puntazos = new Paint();
										paint_puntazos.setAlpha(220);
										// SRC_ATOP with alpha 220 paints a dot only over pixels
										// already present on the destination, slightly
										// translucent.
										paint_puntazos.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP));										
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads every saved setting with a default, so a first start gets full volume, gray frame,
	 * numbers mode, a 3x3 board and quality 0.
	 */
	public void cargar_preferencias(){
		mis_preferencias = getPreferences(Context.MODE_PRIVATE);
		mis_preferencias_edit = mis_preferencias.edit();
		vol_musica = mis_preferencias.getFloat(PREF_VOLUMEN_MUSICA, 1.0F);
		vol_efectos = mis_preferencias.getFloat(PREF_VOLUMEN_EFECTOS, 1.0F);
		vol_toggle = mis_preferencias.getFloat(PREF_VOLUMEN_TOGGLE, 1.0F);
		color_marco = mis_preferencias.getInt(PREF_COLOR_MARCO, Color.rgb(96, 96, 96));
		color_marco_pm = mis_preferencias.getInt(PREF_COLOR_MARCO_PM, 74);
		movimiento_suave = mis_preferencias.getBoolean(PREF_MOVIMIENTO_SUAVE, true);
		tmp_puzle_numeros = mis_preferencias.getBoolean(PREF_TMP_PUZLE_NUMEROS, true);
		tmp_fuente_imagen = mis_preferencias.getInt(PREF_TMP_PUZLE_FUENTE_IMAGEN, 0);
		tmp_ruta_imagen = mis_preferencias.getString(PREF_TMP_PUZLE_RUTA_IMAGEN, "");
		tmp_indice_imagen_interna = mis_preferencias.getInt(PREF_TMP_PUZLE_INDICE_IMAGEN, 0);
		tmp_indice_imagen_galeria = mis_preferencias.getInt(PREF_TMP_PUZLE_INDICE_IMAGEN_GALERIA, 0);
		tmp_indice_imagen_camara = mis_preferencias.getInt(PREF_TMP_PUZLE_INDICE_IMAGEN_CAMARA, 0);
		tmp_tamano_puzle = mis_preferencias.getInt(PREF_TMP_TAMANO_PUZLE, 3);
		// E.g. a saved size of 8 with SMPNST_TM 6 becomes 6, and a saved 0 becomes 3.
		if (tmp_tamano_puzle<3){
			tmp_tamano_puzle=3;
		} else if (tmp_tamano_puzle>SMPNST_TM){
			tmp_tamano_puzle=SMPNST_TM;
		}
		marcar_casillas_en_vez_de_tintar = mis_preferencias.getBoolean(PREF_MARCAR_CASILLA_BIEN_EN_VEZ_DE_TINTAR,true);

		calidad_actual = mis_preferencias.getInt(PREF_CALIDAD_GRAFICA,0);
		// Remembered so that leaving the options menu can tell whether the quality changed during
		// this run.
		calidad_inicial = calidad_actual;

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(NOMBRE_MI_PACKAGE, 0);
			v_act = pi.versionCode;
			v_ult = mis_preferencias.getInt(PREF_VERSION_ULTIMO_CHANGELOG, 0);
			if (v_act>v_ult && mis_preferencias.getInt(PREF_ESTADO_ESTADO_ACTUAL, 3)==3){ //el changelog solo se muestra si se arranca desde el menú
				mostrar_changelog = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets mostrando_dialogo_acerca before showing, which blocks the help buttons from opening a
	 * second dialog. valores_DialogoAcerca clears the flag and unfreezes the menu. The -1 text
	 * size is the dialog's default.
	 */
	private void mostrar_changelog(){
		mostrando_dialogo_acerca = true;
		if (menu_completo!=null){
			menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
		}
		dialogo_acerca = new DialogoAcerca(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
				getResources().getString(R.string.changelog_titulo), 
				getResources().getText(R.string.changelog_texto),-1,
				procesar_dialogo_acerca);
		dialogo_acerca.show();
	}

	/**
	 * Shown when the picture list for the current source already holds
	 * MAXIMO_NUMERO_IMAGENES_GALERIA_Y_CAMARA entries.
	 */
	private void mostrar_error_no_caben_imagenes(){
		mostrando_dialogo_acerca = true;
		if (menu_completo!=null){
			menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
		}
		dialogo_acerca = new DialogoAcerca(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
				getResources().getString(R.string.no_caben_imagenes_tit), 
				getResources().getText(R.string.no_caben_imagenes_msg),-1,
				procesar_dialogo_acerca);
		dialogo_acerca.show();
	}

	/**
	 * Shown when Play is pressed with the phone gallery or camera source chosen but no saved
	 * pictures.
	 */
	private void mostrar_error_no_hay_imagenes(){
		mostrando_dialogo_acerca = true;
		if (menu_completo!=null){
			menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
		}
		dialogo_acerca = new DialogoAcerca(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
				getResources().getString(R.string.no_hay_imagen_seleccionada_tit), 
				getResources().getText(R.string.no_hay_imagen_seleccionada_msg),-1,
				procesar_dialogo_acerca);
		dialogo_acerca.show();
	}

	//muestra la base de los menús, o la pantalla de carga si cargando es true
	private void muestra_base_menu(boolean cargando){
		// Both children are emptied and refilled because a View can have only one parent, and
		// menu_completo and ll_cargando are moved here every time. The flipper moves only when it
		// is not already on the wanted child.
		mi_flip_0.removeAllViews();
		mi_flip_1.removeAllViews();

		if (!cargando){
			if (flip_actual != 0){
				mi_vf_menus.showPrevious();
			}
		}	else {
			if (flip_actual != 1){
				mi_vf_menus.showNext();
			}
		}

		mi_flip_0.addView(menu_completo);
		mi_flip_1.addView(ll_cargando);

		if (!cargando){
			flip_actual = 0;
		} else {
			flip_actual = 1;
		}

		mi_vf_menus.setVisibility(View.VISIBLE);
		if (SMPNST){
			ll_contenedor_anuncio.setVisibility(View.VISIBLE);
		}
		// Suspends smt_view drawing while the menus cover the screen.
		mi_sview.suspendida = true;
	}

	private void muestra_menu_inicial(){

		// Listeners are bound again each time the menu is shown, and all buttons share cbm, which
		// tells them apart by identity.
		menu_inicio.btn_iniciar.setOnClickListener(cbm);
		menu_inicio.btn_opciones.setOnClickListener(cbm);
		menu_inicio.btn_records.setOnClickListener(cbm);
		menu_inicio.btn_ayuda.setOnClickListener(cbm);
		menu_inicio.btn_salir.setOnClickListener(cbm);

		// The second argument is false while an information dialog is up, e.g. the changelog shown
		// at startup.
		menu_completo.muestra_menu(menu_inicio, !mostrando_dialogo_acerca); 

		estado_actual = ESTADO_MENU;
		menu_actual = MENU_PRINCIPAL;

		if (SMPNST){
			refrescar_anuncio();
		}
	}

	private void muestra_menu_ayuda(){

		menu_ayuda.btn_ayuda.setOnClickListener(cbm);
		menu_ayuda.btn_acerca.setOnClickListener(cbm);
		menu_ayuda.btn_changelog.setOnClickListener(cbm);
		menu_ayuda.btn_volver.setOnClickListener(cbm);

		menu_completo.muestra_menu(menu_ayuda, !mostrando_dialogo_acerca);

		estado_actual = ESTADO_MENU;
		menu_actual = MENU_AYUDA;

		if (SMPNST){
			refrescar_anuncio();
		}
	}

	private void muestra_menu_opciones(){

		menu_opciones.btn_color.setOnClickListener(cbm);
		menu_opciones.btn_volumen.setOnClickListener(cbm);
		menu_opciones.btn_volver.setOnClickListener(cbm);
		// The quality button may be absent, and then it is neither wired nor refreshed.
		if (menu_opciones.btn_calidades!=null){
			menu_opciones.btn_calidades.setOnClickListener(cbm);
			menu_opciones.actualiza_btn_calidades();
		}
		menu_opciones.btn_casillas_bien.setOnClickListener(cbm);
		menu_opciones.chk_mov_suave.setChecked(movimiento_suave);
		menu_opciones.chk_mov_suave.chkbox.setOnCheckedChangeListener(ccm);

		menu_completo.muestra_menu(menu_opciones, !mostrando_dialogo_acerca);

		estado_actual = ESTADO_MENU;
		menu_actual = MENU_OPCIONES;

		if (SMPNST){
			refrescar_anuncio();
		}

	}

	private void muestra_menu_modo(){
		menu_modo.btn_numeros.setOnClickListener(cbm);
		menu_modo.btn_tamano.setOnClickListener(cbm);
		menu_modo.btn_jugar.setOnClickListener(cbm);
		menu_modo.btn_volver.setOnClickListener(cbm);
		// The external-image buttons are only wired when SMPNST is false, matching
		// actualiza_fuente_imagen_menu_modo, which touches ll_imagen_externa only in that case.
		if (!SMPNST){
			menu_modo.btn_imagen_externa.setOnClickListener(cbm);
			menu_modo.btn_imagen_externa_borrar.setOnClickListener(cbm);
		}

		actualiza_fuente_imagen_menu_modo();
		// The label shows the square size, e.g. "... 4X4".
		menu_modo.btn_tamano.setText(getResources().getString(R.string.tamano_puzle)+" "+tmp_tamano_puzle+"X"+tmp_tamano_puzle);
		menu_completo.muestra_menu(menu_modo, !mostrando_dialogo_acerca);

		estado_actual = ESTADO_MENU;
		menu_actual = MENU_MODO;
		if (SMPNST){
			refrescar_anuncio();
		}
	}

	/**
	 * Toggles between the menu child and the loading child, and the caller sets the animations
	 * first.
	 */
	public void flip_overlay_menus(){
		if (flip_actual==0){
			mi_vf_menus.showNext();
			flip_actual = 1;
			return;
		}
		mi_vf_menus.showPrevious();
		flip_actual = 0;
	}

	/**
	 * Used both to bring the board in and to take it out. Each call flips juego_flip_actual and
	 * steps mi_vf_juego back one child.
	 */
	public void flip_viewflipper_juego(){
		if (juego_flip_actual==0){
			mi_vf_juego.showPrevious();
			juego_flip_actual = 1;
			return;
		}
		mi_vf_juego.showPrevious();
		juego_flip_actual = 0;
	}

	/**
	 * Can run on the game worker thread, so the background and marker layout are applied through
	 * mi_handler on the UI thread instead of touching views here.
	 */
	public void crear_marco(int tinte, int punto_medio){
		mi_marco = new marco(this, tinte, punto_medio);
		mi_handler.sendEmptyMessage(MSG_PONER_FONDO_MARCO);
		mi_handler.sendEmptyMessage(MSG_ASIGNA_PROPIEDADES_MARCADORES);
	}

	public void crear_tablero(int filas, int columnas, Bitmap imagen, boolean numeros){
		// The board is a square whose side is the usable width minus two 16-unit and two 10-unit
		// base-scaled margins, e.g. 320 - 32 - 20 = 268 at escala_dpi_base 1.0.
		int lt = ancho_maximo_dibujo - escalar_dpi(16, ESCALA_BASE)*2  - escalar_dpi(10, ESCALA_BASE)*2;
		mi_tablero = new tablero(this, filas, columnas, imagen, lt, lt);
		// The caller's picture is recycled as soon as the tablero constructor returns, so it must
		// not be used afterwards.
		if (imagen!=null){
			imagen.recycle();
		}
	}

	/**
	 * Runs on the Timer thread once per second while playing. Seconds carry into minutes, e.g.
	 * 2:59 becomes 3:00, and only the time and points markers are flagged for redraw.
	 */
	private void tick_reloj(){
		tiempo_s++;
		if (tiempo_s > 59) {
			tiempo_s -= 60;
			tiempo_m++;
		}
		calcula_puntuacion();
		mi_marco.invalidar_marcadores(marco.MARCADOR_TIEMPO|marco.MARCADOR_PUNTOS); //tiempo y puntos
	}

	void parar_reloj(boolean resetear) {
		// The cancel throws when no Timer was ever started, and that is swallowed.
		try{
			mTimer.cancel();
		} catch (Exception e){
		}
		if (resetear) {
			tiempo_s = 0;
			tiempo_m = 0;
		}	
	}

	/**
	 * Each start creates a new Timer whose first tick comes after one second. The task checks the
	 * state itself, so pauses and animations freeze the time without cancelling the Timer.
	 */
	void iniciar_reloj(boolean resetear) {
		if (resetear) {
			tiempo_s = 0;
			tiempo_m = 0;
		}
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (estado_actual == ESTADO_JUGANDO) {
					tick_reloj();
				}
			}
		};
		mTimer.schedule(mTimerTask, 1000L, 1000L); //cada segundo
	}

	private Timer mTimer;
	private TimerTask mTimerTask;

	/**
	 * Applies view changes requested from other threads. Every case touches views and so must run
	 * on the UI thread that created this handler.
	 */
	public class mi_tipo_handler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_ACTUALIZA_IMAGEN_MINI:
				mi_ll_miniatura.setScaleType(ImageView.ScaleType.CENTER);
				mi_ll_miniatura.setImageBitmap(imagen_mini);
				break;
			case MSG_CONMUTA_VISIBILIDAD_MENSAJE_FINAL:
				if (mi_ll_mensaje_final.getVisibility()==View.VISIBLE){
					mi_ll_mensaje_final.setVisibility(View.INVISIBLE);
				} else {
					mi_ll_mensaje_final.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_ASIGNA_PROPIEDADES_MARCADORES:
				asigna_propiedades_marcadores();
				break;
			case MSG_CONMUTA_MINIATURA:
				if (tmp_puzle_numeros){
					mi_ll_miniatura.setVisibility(View.GONE);
				} else {
					mi_ll_miniatura.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_DIBUJAR_MARCADORES:
				//bits de marcador_actualizado: 1 tiempo, 2 piezas, 4 movimientos, 8 puntos
				if ((mi_marco.marcador_actualizado&marco.MARCADOR_MOVIMIENTOS)==0){
					mi_marcador_movimientos.setText(""+mi_tablero.num_movimientos);
				}
				if ((mi_marco.marcador_actualizado&marco.MARCADOR_PIEZAS)==0){
					mi_marcador_piezas.setText(""+mi_tablero.num_piezas_descolocadas);
				}
				if ((mi_marco.marcador_actualizado&marco.MARCADOR_TIEMPO)==0){
					// E.g. 7 minutes and 5 seconds shows "7:05".
					mi_marcador_tiempo.setText(fmt000.format(tiempo_m) + ":" + fmt00.format(tiempo_s));
				}
				if ((mi_marco.marcador_actualizado&marco.MARCADOR_PUNTOS)==0){
					mi_marcador_puntos.setText(""+mi_puntuacion);
				}
				// MARCADOR_TODOS marks all four markers as current.
				mi_marco.marcador_actualizado = marco.MARCADOR_TODOS;
				break;
			case MSG_PONER_FONDO_MARCO:
				// The frame bitmap drawn by marco becomes the background of the game container.
				mi_fl_juguete.setBackgroundDrawable(new BitmapDrawable(mi_marco.mi_bitmap));
				break;
			case MSG_ANIMAR_SALIDA_TABLERO:
				salir_del_juego_al_menu();
				break;
			// The board slides in over 1.5 s, and the state becomes ESTADO_JUGANDO only when the
			// in-animation ends, so the clock does not count during it.
			case MSG_ANIMAR_ENTRADA_TABLERO:
			{
				anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_from_right);		
				anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_to_left);
				anim_in.setStartOffset(0);
				anim_out.setStartOffset(0);
				anim_in.setDuration(1500);
				anim_out.setDuration(1500);
				mi_vf_juego.setInAnimation(anim_in);
				mi_vf_juego.setOutAnimation(anim_out);
				flip_viewflipper_juego();
				anim_in.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						estado_actual = ESTADO_JUGANDO;
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
			break;
			case MSG_MOSTRAR_RECORDS:
				mostrar_records(tmp_puzle_numeros,tmp_tamano_puzle,id_ultimo_record);
				break;
			case MSG_INICIAR_JUEGO:
				iniciar_el_juego(true,"",0,0);
				break;
			case MSG_VACIAR_OVERLAY:
				mi_flip_0.removeAllViews();
				mi_flip_1.removeAllViews();
				ll_cargando.setVisibility(View.INVISIBLE);
				break;
			case MSG_MOSTRAR_CARGANDO:
			{
				// The menus leave over 1 s while the loading view fades in after a 1 s start
				// offset, so the two do not overlap.
				ll_cargando.setVisibility(View.VISIBLE);

				anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_out_to_back);		
				anim_in = new AlphaAnimation(0.00f, 1.00f);
				anim_in.setDuration(1000L);
				anim_out.setDuration(1000L);
				anim_in.setStartOffset(1000L);

				mi_vf_menus.setInAnimation(anim_in);
				mi_vf_menus.setOutAnimation(anim_out);

				flip_overlay_menus();
			}
			break;
			}
		}
	}

	/**
	 * Reused by the handler's animation cases. Each case loads new animations before assigning
	 * them.
	 */
	Animation anim_in;
	Animation anim_out;

	private void inicia_sonido(){
		// Up to 4 streams at once on the music stream. Both samples load here, once per activity.
		mi_soundpool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		mi_soundpoolmap = new int[2];
		mi_soundpoolmap[SONIDO_DESLIZAR] = mi_soundpool.load(getBaseContext(), R.raw.slide, 1);
		mi_soundpoolmap[SONIDO_FANFARRIA] = mi_soundpool.load(getBaseContext(), R.raw.fanfarria, 1);
	}

	/**
	 * sound is a SONIDO_* index, and the volume is the effects level times the toggle, e.g. 0.5 *
	 * 1.0 = 0.5 on both channels, played once at normal rate.
	 */
	public void playSound(int sound){                   
		float volume = vol_efectos * vol_toggle;
		mi_soundpool.play(mi_soundpoolmap[sound], volume, volume, 1, 0, 1f);
	}

	public void cambiar_volumen_musica(){
		mi_mediaplayer.setVolume(vol_musica*vol_toggle,vol_musica*vol_toggle);
	}

	//recorta el centro de la imagen con la proporción de w x h y la escala a ese tamaño
	public Bitmap adapta_imagen(Bitmap bm, int w, int h){
		Bitmap nbm;
		if (w==0 && h==0){
			if (bm.getWidth()<bm.getHeight()){
				w = bm.getWidth();
				h = w;
			} else {
				w = bm.getHeight();
				h = w;
			}
		}
		// Ends up as the smaller of the width and height ratios, so the cropped region always fits
		// inside the source.
		float escala = (float)bm.getWidth()/(float)w;
		if (bm.getHeight()/escala<h){
			escala = (float)bm.getHeight()/(float)h;
		}
		int w_ori = (int) Math.floor(w * escala);
		int h_ori = (int) Math.floor(h * escala);
		int x_ori = (bm.getWidth()-w_ori)/2;
		int y_ori = (bm.getHeight()-h_ori)/2;
		Rect r_ori = new Rect(x_ori,y_ori,x_ori+w_ori,y_ori+h_ori);
		Bitmap ibm = crear_bitmap_sin_escalar(null,null,w_ori,h_ori, true);
		if (ibm==null){
			nbm = null;
		} else {
			Canvas icv = new Canvas(ibm);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			icv.drawBitmap(bm, r_ori, new Rect(0,0,w_ori,h_ori), p);
			nbm = crear_bitmap_sin_escalar(ibm, null, w, h, true);
			if (nbm==null){
				nbm = null;
			} else {
				ibm.recycle();
			}
		}
		return nbm;
	}

	/**
	 * Maps each pixel's mean of R, G and B onto a ramp: black up to col at punto_medio, then col
	 * up to white. E.g. col (200,100,0) with midpoint 128 maps luminance 64 to (100,50,0) and 128
	 * to (200,100,0), keeping each pixel's alpha.
	 */
	public Bitmap filtro_tinte(Bitmap bmp, int col, int punto_medio){ 
		//tinte lineal con punto de quiebre en punto_medio
		Bitmap bmp_out;
		if (bmp==null){
			bmp_out = null;
		}else{
			bmp_out = crear_bitmap(null,null,bmp.getWidth(),bmp.getHeight(),true);
			if (bmp_out==null){
				bmp_out = null;
			} else {
				for(int y=0;y<bmp.getHeight();y++){
					for(int x=0;x<bmp.getWidth();x++){
						int pixel = bmp.getPixel(x, y);
						int lum = (Color.red(pixel)+Color.green(pixel)+Color.blue(pixel))/3;
						int r=0,g=0,b=0;
						if (lum<punto_medio){
							float paso_r = (float)Color.red(col)/((float)punto_medio);
							float paso_g = (float)Color.green(col)/((float)punto_medio);
							float paso_b = (float)Color.blue(col)/((float)punto_medio);
							r = (int)(lum*paso_r);
							g = (int)(lum*paso_g);
							b = (int)(lum*paso_b);
						} else{
							r=Color.red(col);
							g=Color.green(col);
							b=Color.blue(col);
							// E.g. r 200 at midpoint 128 gives a step of 55/128, so luminance 255
							// adds 54 and yields 254.
							float paso_r = (float)(255-r)/(float)(256-punto_medio);
							float paso_g = (float)(255-g)/(float)(256-punto_medio);
							float paso_b = (float)(255-b)/(float)(256-punto_medio);
							r+=(int)((lum-punto_medio)*paso_r);
							g+=(int)((lum-punto_medio)*paso_g);
							b+=(int)((lum-punto_medio)*paso_b);
						}
						bmp_out.setPixel(x, y, Color.argb(Color.alpha(pixel),r,g,b));
					}
				}
			}
		}
		return bmp_out;
	}

	/**
	 * Sent to DialogoConfirmar and handed back to valores_DialogoConfirmar.ready, which acts on
	 * them.
	 */
	static final int CONFIRMAR_SALIDA_APP = 1;
	static final int CONFIRMAR_SALIDA_AL_MENU = 2;
	static final int CONFIRMAR_CAMBIO_CALIDAD = 3;
	static final int CONFIRMAR_BORRADO_IMAGEN = 4;

	/**
	 * Does nothing while a confirmation is already up. It remembers the previous state so that a
	 * cancel can restore it, freezes the menu or pauses the game, and uses text size 14 for the
	 * pause and quality prompts.
	 */
	public void pedir_confirmacion(int tipo){
		if (!mostrando_dialogo_confirmar){
			mostrando_dialogo_confirmar = true;
			procesar_dialogo_confirmar.est_anterior = estado_actual;
			if (estado_actual==ESTADO_MENU){
				menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
			} else if (estado_actual==ESTADO_JUGANDO){
				estado_actual = ESTADO_PAUSADO;
			}

			String titu = "";
			CharSequence msg = "";
			int textsize = -1;
			switch (tipo){
			case CONFIRMAR_SALIDA_APP:
				titu = getResources().getString(R.string.salir_app_tit);
				msg = getResources().getText(R.string.salir_app_msg);
				break;
			case CONFIRMAR_SALIDA_AL_MENU:
				titu = getResources().getString(R.string.juego_pausado_tit);
				msg = getResources().getText(R.string.juego_pausado_msg);
				textsize = 14;
				break;
			case CONFIRMAR_CAMBIO_CALIDAD:
				titu = getResources().getString(R.string.cambio_calidad_grafica);
				msg = getResources().getText(R.string.reiniciar_para_aplicar);
				textsize = 14;
				break;
			case CONFIRMAR_BORRADO_IMAGEN:
				titu = getResources().getString(R.string.borrar_imagen_tit);
				msg = getResources().getText(R.string.borrar_imagen_msg);
				break;
			}

			dialogo_confirmar = new DialogoConfirmar(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
					tipo,
					titu, 
					msg,textsize,procesar_dialogo_confirmar);
			dialogo_confirmar.show();
		}
	}

	public void resetea_puntuacion(){
		mi_puntuacion = 0;
		max_piezas_colocadas = 0;
		contador_descolocaciones = 0;
		contador_pistas = 0;
	}

	/**
	 * E.g. 3x3 with 2 pieces misplaced gives 9-1-2 = 6 pieces, worth 6000; after 1:30 (450), 20
	 * moves (200), 1 displacement (15) and 3 hints (100) the score is 5235. max_piezas_colocadas
	 * keeps the best count, so losing placed pieces does not lower the piece bonus.
	 */
	public void calcula_puntuacion(){
		int piezas = 0;

		//con el puzle resuelto cuentan todas las casillas, si no se descuenta la vacía
		if (mi_tablero.num_piezas_descolocadas!=0){
			piezas = mi_tablero.tot_filas*mi_tablero.tot_columnas-1-mi_tablero.num_piezas_descolocadas;
		} else {
			piezas = mi_tablero.tot_filas*mi_tablero.tot_columnas;
		}

		if (piezas>max_piezas_colocadas){
			max_piezas_colocadas = piezas;
		}
		int puntos = max_piezas_colocadas*PUNTOS_PIEZA;
		puntos -= (tiempo_s+(tiempo_m*60))*PUNTOS_TIEMPO;

		puntos -= mi_tablero.num_movimientos*PUNTOS_MOVIMIENTO;

		puntos -= contador_descolocaciones*PUNTOS_DESCOLOCAR;

		//la primera pista no resta puntos
		if (contador_pistas>1){
			puntos -= PUNTOS_PISTA*(contador_pistas-1);
		}

		if (puntos<0){
			mi_puntuacion = 0;
		} else {
			mi_puntuacion = puntos;
		}
	}

	/**
	 * Collects the names of the integer fields of the chosen R class, which are the resource
	 * names. The Class argument to get is ignored for these static fields.
	 */
	public ArrayList<String> listar_recursos(int tipo){
		ArrayList<String> lista = new ArrayList<String>();
		try {
			Field[] fields = (Field[]) null;
			switch (tipo){
			case RES_DRAWABLE: fields = dClass.getDeclaredFields(); break;
			case RES_RAW: fields = rClass.getDeclaredFields(); break;
			}
			for (Field f : fields) {
				String fName = f.getName();
				Object fp = null;
				switch (tipo){
				case RES_DRAWABLE: fp = f.get(dClass); break;
				case RES_RAW: fp = f.get(rClass); break;
				}
				if (fp instanceof Integer) {
					lista.add(fName);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return lista;
	}

	/**
	 * getIdentifier returns 0 when no resource has that name.
	 */
	public int id_drawable_por_nombre(String nombre){
		return getResources().getIdentifier(nombre, "drawable", NOMBRE_MI_PACKAGE);
	}

	public int id_raw_por_nombre(String nombre){
		return getResources().getIdentifier(nombre, "raw", NOMBRE_MI_PACKAGE);
	}

	/**
	 * Back is always consumed and never finishes the activity by itself, even when ignored. Other
	 * keys return false after possibly pausing the game. While the menu is animating, every key is
	 * swallowed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean retorno = true;

		if (menu_completo==null || !menu_completo.cambiando_menu){ //mientras cambia el menú se ignoran las teclas
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				// Back acts only after the saved state was restored and while no load is in
				// progress.
				if (aplicacion_preparada && !trabajando){
					if (estado_actual==ESTADO_MENU){
						if (menu_actual==MENU_PRINCIPAL){
							if (menu_inicio.activado){
								pedir_confirmacion(CONFIRMAR_SALIDA_APP);
							}
						} else if (menu_completo.menu_actual.activado){
							if (menu_actual==MENU_OPCIONES && calidad_actual!=calidad_inicial){
								pedir_confirmacion(CONFIRMAR_CAMBIO_CALIDAD);
							} else {
								muestra_menu_inicial();
							}
						}
					} else if (estado_actual==ESTADO_JUGANDO || estado_actual==ESTADO_DETENIDO || estado_actual==ESTADO_ANIMA_MENSAJE_FINAL){
						pedir_confirmacion(CONFIRMAR_SALIDA_AL_MENU);
					} else {
						pedir_confirmacion(CONFIRMAR_SALIDA_APP);
					}
				}
			} else {
				if ((keyCode==KeyEvent.KEYCODE_MENU || keyCode==KeyEvent.KEYCODE_DPAD_CENTER) && (estado_actual==ESTADO_JUGANDO || estado_actual==ESTADO_DETENIDO)){
					pedir_confirmacion(CONFIRMAR_SALIDA_AL_MENU);
				}
				retorno = false;
			}
		}
		return retorno;
	}

	/**
	 * Rounds half up and never shrinks a positive measure to 0, e.g. 3 at scale 1.5 gives
	 * (int)(5.0) = 5, and 1 at scale 0.3 gives 0, which is raised to 1.
	 */
	public int escalar_dpi(int medida, int tipo){ //escala en base al tipo
		int res = medida; //con un tipo desconocido no escala
		switch(tipo){
		case ESCALA_PANTALLA:
			res = (int) (medida * escala_dpi_pantalla + 0.5f);
			break;
		case ESCALA_BASE:
			res = (int) (medida * escala_dpi_base + 0.5f);
			break;
		case ESCALA_ABSOLUTA:
			res = (int) (medida * escala_dpi_absoluta + 0.5f);
			break;
		}
		if (medida>=1 && res==0){
			res=1;
		}
		return res;
	}

	/**
	 * Same scaling without rounding, with positive measures held at a floor of 1.0.
	 */
	public float escalar_dpi_float(float medida, int tipo){ //escala en base al tipo
		float res = medida; //con un tipo desconocido no escala
		switch(tipo){
		case ESCALA_PANTALLA:
			res = medida * escala_dpi_pantalla;
			break;
		case ESCALA_BASE:
			res = medida * escala_dpi_base;
			break;
		case ESCALA_ABSOLUTA:
			res = medida * escala_dpi_absoluta;
			break;
		}
		if (medida>=1 && res<1){
			res=1;
		}
		return res;
	}

	/**
	 * Divides instead of multiplying, e.g. 48 px at scale 1.5 gives (int)(32.5) = 32.
	 */
	public int escalar_dpi_inversa(float medida, int tipo){ //operación inversa de escalar_dpi
		int res = (int) medida; //con un tipo desconocido no escala
		switch(tipo){
		case ESCALA_PANTALLA:
			res = (int) (medida / escala_dpi_pantalla + 0.5f);
			break;
		case ESCALA_BASE:
			res = (int) (medida / escala_dpi_base + 0.5f);
			break;
		case ESCALA_ABSOLUTA:
			res = (int) (medida / escala_dpi_absoluta + 0.5f);
			break;
		}
		if (medida>=1 && res==0){
			res=1;
		}
		return res;
	}

	public void pinta_texto_borde_sombra(Canvas cv, String txt, int size, Paint.Align align, int px, int py, Typeface fuente, int color, 
			boolean borde_tl, int col_borde_tl, boolean borde_br, int col_borde_br, int alfa_borde){
		Paint p = new Paint();
		p.setTypeface(fuente);
		p.setAntiAlias(true);
		p.setTextSize(size);
		p.setTextAlign(align);
		p.setAlpha(alfa_borde);

		// The outline is made of one-pixel offset copies: five toward the top-left in col_borde_tl
		// and three toward the bottom-right in col_borde_br. The main text is drawn last, on top
		// of them.
		if (borde_tl){
			p.setColor(col_borde_tl);
			cv.drawText(txt, px - 1, py + 1, p);
			cv.drawText(txt, px - 1, py, p);
			cv.drawText(txt, px - 1, py - 1, p);
			cv.drawText(txt, px, py - 1, p);
			cv.drawText(txt, px + 1, py - 1, p);
		}
		if (borde_br){
			p.setColor(col_borde_br);
			cv.drawText(txt, px + 1, py, p);
			cv.drawText(txt, px + 1, py + 1, p);
			cv.drawText(txt, px, py + 1, p);
		}
		p.setAlpha(255);
		p.setColor(color);
		cv.drawText(txt, px, py, p);
	}

	/**
	 * Phone gallery and camera share the galeria_imagen_externa widget, so the source decides
	 * which index and preference key receive its selection.
	 */
	private void guarda_indice_imagen_menu_modo(int fuente){
		switch (fuente){
		case FUENTE_IMAGEN_GALERIA_INTERNA:
			tmp_indice_imagen_interna = menu_modo.galeria.getSelectedItemPosition();
			mis_preferencias_edit.putInt(PREF_TMP_PUZLE_INDICE_IMAGEN, tmp_indice_imagen_interna);
			break;
		case FUENTE_IMAGEN_GALERIA_TELEFONO:
			tmp_indice_imagen_galeria = menu_modo.galeria_imagen_externa.getSelectedItemPosition();
			mis_preferencias_edit.putInt(PREF_TMP_PUZLE_INDICE_IMAGEN_GALERIA, tmp_indice_imagen_galeria);
			break;
		case FUENTE_IMAGEN_CAMARA:
			tmp_indice_imagen_camara = menu_modo.galeria_imagen_externa.getSelectedItemPosition();
			mis_preferencias_edit.putInt(PREF_TMP_PUZLE_INDICE_IMAGEN_CAMARA, tmp_indice_imagen_camara);
			break;
		}
		mis_preferencias_edit.commit();
	}

	/**
	 * The ad layout exists only when SMPNST is true, and the throw in the other case is swallowed.
	 */
	private void refrescar_anuncio(){
		try{
			ll_mi_anuncio.refrescar_anuncio();
		} catch(Exception e){
		}
	}

	/**
	 * arr must hold at least one element, because arr[0] is read first.
	 */
	public int obtiene_mayor_de_array_int(int[] arr){
		int mayor = arr[0];
		for (int i=1;i<arr.length;i++){
			if (arr[i]>mayor){
				mayor = arr[i];
			}
		}
		return mayor;
	}

	/**
	 * Mutes through vol_toggle without saving it, and rewinds the queue to track 0 at position 0.
	 * The onPause triggered by finish then saves song 0 at position 0, so the next start begins at
	 * the first track.
	 */
	public void salir_del_programa_queriendo(){
		try{
			mi_mediaplayer.pause();
		} catch(Exception e){
		}
		try{
			vol_toggle = 0.0F;
			cambiar_volumen_musica();
		} catch(Exception e){
		}
		try{
			carga_musica(0);
		} catch(Exception e){
		}
		try{
			musica_actual = 0;
			mi_mediaplayer.seekTo(0);
		} catch(Exception e){
		}
		finish();
	}

	/**
	 * Errors from a player that is not prepared are swallowed.
	 */
	public void pausar_musica(){
		try{
			mi_mediaplayer.pause();
		} catch(Exception e){
		}
	}

	public void continuar_musica(){
		try{
			mi_mediaplayer.start();
		} catch(Exception e){
		}
	}

	//Guarda el estado del juego o del menú en el que se estaba.
	//Fuera de esos estados, o con el puzle ya resuelto, se recuerda el menú de modo.
	private void guardar_estado_actual(){
		int gua_estado_actual = estado_actual;
		int gua_menu_actual = menu_actual;
		// E.g. ESTADO_DETENIDO or either animation state, or a solved puzzle, is saved as the mode
		// menu instead of the game.
		if ((estado_actual!=ESTADO_MENU && estado_actual!=ESTADO_JUGANDO && estado_actual!=ESTADO_PAUSADO) || puzle_resuelto){
			gua_estado_actual = ESTADO_MENU;
			gua_menu_actual = MENU_MODO;
		}

		mis_preferencias_edit.putInt(PREF_ESTADO_ESTADO_ACTUAL, gua_estado_actual);
		mis_preferencias_edit.putInt(PREF_ESTADO_MENU_ACTUAL, gua_menu_actual);
		mis_preferencias_edit.putInt(PREF_ESTADO_NUMERO_CANCION, musica_actual);
		// Together with the song index, lets recuperar_estado_guardado seek back into the same
		// track.
		mis_preferencias_edit.putInt(PREF_ESTADO_POSICION_CANCION, mi_mediaplayer.getCurrentPosition());

		//variables del tablero
		int gua_num_movimientos=0;
		int gua_ultimo_movimiento=0;
		if (mi_tablero!=null){
			gua_num_movimientos = mi_tablero.num_movimientos;
			gua_ultimo_movimiento = mi_tablero.ultimo_movimiento;
		}
		mis_preferencias_edit.putInt(PREF_ESTADO_NUM_MOVIMIENTOS, gua_num_movimientos);
		mis_preferencias_edit.putInt(PREF_ESTADO_ULTIMO_MOVIMIENTO, gua_ultimo_movimiento);

		mis_preferencias_edit.putInt(PREF_ESTADO_TIEMPO_M, tiempo_m);
		mis_preferencias_edit.putInt(PREF_ESTADO_TIEMPO_S, tiempo_s);
		mis_preferencias_edit.putInt(PREF_ESTADO_MAX_PIEZAS_COLOCADAS, max_piezas_colocadas);
		mis_preferencias_edit.putInt(PREF_ESTADO_MI_PUNTUACION, mi_puntuacion);
		mis_preferencias_edit.putInt(PREF_ESTADO_CONTADOR_DESCOLOCACIONES, contador_descolocaciones);
		mis_preferencias_edit.putInt(PREF_ESTADO_CONTADOR_PISTAS, contador_pistas);

		// Left empty when no board exists. recuperar_estado_guardado then sees one field instead
		// of size*size and falls back to the menu.
		String gua_posicion_piezas="";
		if (mi_tablero!=null){
			gua_posicion_piezas = leer_posicion_piezas();
		}
		mis_preferencias_edit.putString(PREF_ESTADO_POSICION_PIEZAS, gua_posicion_piezas);

		mis_preferencias_edit.commit();
	}

	/**
	 * Music is restored first, then the app is marked ready. A saved menu state reopens that menu
	 * directly, while a game state rebuilds the board after the loading overlay, using the saved
	 * counters and positions.
	 */
	private void recuperar_estado_guardado(){

		//música
		int rec_musica_actual = mis_preferencias.getInt(PREF_ESTADO_NUMERO_CANCION, 0);
		int rec_posicion_musica = mis_preferencias.getInt(PREF_ESTADO_POSICION_CANCION, 0);
		musica_actual = rec_musica_actual;
		carga_musica(musica_actual);
		try{
			mi_mediaplayer.seekTo(rec_posicion_musica);
		} catch (Exception e) {
		}

		try{
			mi_mediaplayer.start();
		} catch(Exception e){
		}

		// Set before the menus appear so Back works right away in the menu case.
		aplicacion_preparada = true;
		trabajando = false;
		int rec_estado_actual = mis_preferencias.getInt(PREF_ESTADO_ESTADO_ACTUAL,ESTADO_MENU);
		if (rec_estado_actual == ESTADO_MENU){
			muestra_base_menu(false);
			int rec_menu_actual = mis_preferencias.getInt(PREF_ESTADO_MENU_ACTUAL,MENU_PRINCIPAL);
			switch (rec_menu_actual){
			case MENU_PRINCIPAL: muestra_menu_inicial(); break;
			case MENU_MODO: muestra_menu_modo(); break;
			case MENU_OPCIONES: muestra_menu_opciones(); break;
			case MENU_AYUDA: muestra_menu_ayuda(); break;
			default:
				muestra_menu_inicial();
				break;
			}
		} else if (rec_estado_actual==ESTADO_JUGANDO || rec_estado_actual==ESTADO_PAUSADO){

			final int rec_num_movimientos = mis_preferencias.getInt(PREF_ESTADO_NUM_MOVIMIENTOS, 0);
			final int rec_ultimo_movimiento = mis_preferencias.getInt(PREF_ESTADO_ULTIMO_MOVIMIENTO, 0);
			tiempo_m = mis_preferencias.getInt(PREF_ESTADO_TIEMPO_M, 0);
			tiempo_s = mis_preferencias.getInt(PREF_ESTADO_TIEMPO_S, 0);
			max_piezas_colocadas = mis_preferencias.getInt(PREF_ESTADO_MAX_PIEZAS_COLOCADAS, 0);
			mi_puntuacion = mis_preferencias.getInt(PREF_ESTADO_MI_PUNTUACION,0);
			contador_descolocaciones = mis_preferencias.getInt(PREF_ESTADO_CONTADOR_DESCOLOCACIONES, 0);
			contador_pistas = mis_preferencias.getInt(PREF_ESTADO_CONTADOR_PISTAS,0);

			//estado guardado del tablero
			final String rec_posicion_piezas = mis_preferencias.getString(PREF_ESTADO_POSICION_PIEZAS, "");

			//si las posiciones guardadas no corresponden al tamaño del puzle, se vuelve al menú
			if (rec_posicion_piezas.split(";").length!=tmp_tamano_puzle*tmp_tamano_puzle && tmp_tamano_puzle*tmp_tamano_puzle>=9){
				muestra_base_menu(false);
				muestra_menu_inicial();
				return;
			}
			// Blocks Back while the board is rebuilt. iniciar_el_juego clears it once the board
			// and frame exist.
			trabajando = true;
			muestra_base_menu(true);
			Runnable r = new Runnable(){
				@Override
				public void run(){
					iniciar_el_juego(false, rec_posicion_piezas, rec_num_movimientos,rec_ultimo_movimiento);
				}
			};
			mi_handler.postDelayed(r, 500L);
		}
	}

	//posiciones como "fila,columna" separadas por ";"
	private String leer_posicion_piezas(){
		String pos_piezas = "";
		for (int f=0;f<mi_tablero.tot_filas;f++){
			for (int c=0;c<mi_tablero.tot_columnas;c++){
				int pf = mi_tablero.casillero[f][c].y;
				int pc = mi_tablero.casillero[f][c].x;
				if (f!=0 || c!=0){
					pos_piezas += ";";
				}
				pos_piezas += pf+","+pc;
			}
		}
		return pos_piezas;
	}

	/**
	 * The track loaded is cola_musica at musica_actual, and indice is not read, so callers set
	 * musica_actual before calling. The steps run reset, set source, close descriptor, prepare,
	 * and each is guarded separately.
	 */
	private void carga_musica(int indice){
		AssetFileDescriptor fd = getResources().openRawResourceFd(cola_musica.get(musica_actual)[0]);
		try {
			mi_mediaplayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mi_mediaplayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mi_mediaplayer.prepare();
		} catch (Exception e) {	
			e.printStackTrace();
		}
	}

	//Crea un bitmap (copia, vacío, escalado o recortado). Ante falta de memoria reintenta durante 3 segundos si reintentar es true.
	public Bitmap crear_bitmap(Bitmap source, Point punto_origen, int ancho, int alto, boolean reintentar){
		Bitmap bmp = null;
		long t_ini = SystemClock.elapsedRealtime();
		boolean exito = false;
		boolean fallo = false;
		while (!exito && !fallo){
			// Nothing to copy and no size to allocate, so this returns null at once without the
			// memory error screen.
			if (source==null && (ancho<0 || alto<0)){
				return null;
			}
			try{
				if (source!=null && (ancho<0 || alto<0)){
					bmp = Bitmap.createBitmap(source);
				} else if (source==null && ancho>=0 && alto>=0){
					bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
				} else if (source!=null && ancho>=0 && alto>=0){
					if (punto_origen==null){
						bmp = Bitmap.createScaledBitmap(source, ancho, alto, true);
					} else {
						bmp = Bitmap.createBitmap(source, punto_origen.x, punto_origen.y, ancho, alto);
					}
				}
				exito = true;
			} catch (OutOfMemoryError e){
				if (!reintentar){
					fallo = true;
				} else if (SystemClock.elapsedRealtime()-t_ini>3000L){
					fallo = true;
				} else {
					System.gc();
				}
			}
		}
		// A failure opens the memory error screen and finishes this activity. Callers still
		// receive null and must check it.
		if (fallo){
			mostrar_error_memoria();
			bmp = null;
		} else {
			try{
				mi_densificador.poner_densidad(bmp, DENSIDAD_BASE);
			} catch(Exception e){
			}
		}
		return bmp;
	}

	//Igual que crear_bitmap, pero con la densidad del hardware.
	public Bitmap crear_bitmap_sin_escalar(Bitmap source, Point punto_origen, int ancho, int alto, boolean reintentar){
		Bitmap bmp = null;
		long t_ini = SystemClock.elapsedRealtime();
		boolean exito = false;
		boolean fallo = false;
		while (!exito && !fallo){
			if (source==null && (ancho<0 || alto<0)){
				return null;
			}
			try{
				if (source!=null && (ancho<0 || alto<0)){
					bmp = Bitmap.createBitmap(source);
				} else if (source==null && ancho>=0 && alto>=0){
					bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
				} else if (source!=null && ancho>=0 && alto>=0){
					if (punto_origen==null){
						bmp = Bitmap.createScaledBitmap(source, ancho, alto, true);
					} else {
						bmp = Bitmap.createBitmap(source, punto_origen.x, punto_origen.y, ancho, alto);
					}
				}
				exito = true;
			} catch (OutOfMemoryError e){
				if (!reintentar){
					fallo = true;
				} else if (SystemClock.elapsedRealtime()-t_ini>3000L){
					fallo = true;
				} else {
					System.gc();
				}
			}
		}
		if (fallo){
			mostrar_error_memoria();
			bmp = null;
		} else {
			try{
				mi_densificador.poner_densidad(bmp, densidad_hardware);
			} catch(Exception e){
			}
		}
		return bmp;
	}

	//Decodifica un recurso escalándolo a la densidad de dibujo. Ante falta de memoria reintenta durante 5 segundos.
	public Bitmap bitmap_de_recurso(int recurso, boolean reintentar){
		Bitmap bmp = null;
		long t_ini = SystemClock.elapsedRealtime();
		boolean exito = false;
		boolean fallo = false;
		while (!exito && !fallo){
			try{
				bmp = BitmapFactory.decodeResource(getResources(), recurso, bmp_options);
				exito = true;
			} catch (OutOfMemoryError e){
				if (!reintentar){
					fallo = true;
				} else if (SystemClock.elapsedRealtime()-t_ini>5000L){
					fallo = true;
				} else {
					System.gc();
				}
			}
		}
		if (fallo){
			mostrar_error_memoria();
			bmp = null;
		} else {
			try{
				mi_densificador.poner_densidad(bmp, DENSIDAD_BASE);
			} catch(Exception e){
			}
		}
		return bmp;
	}

	//Decodifica un recurso sin escalarlo.
	public Bitmap bitmap_de_recurso_sin_escalar(int recurso, boolean reintentar){
		Bitmap bmp = null;
		long t_ini = SystemClock.elapsedRealtime();
		boolean exito = false;
		boolean fallo = false;
		while (!exito && !fallo){
			try{
				bmp = BitmapFactory.decodeResource(getResources(), recurso, bmp_options_no_escalar);
				exito = true;
			} catch (OutOfMemoryError e){
				if (!reintentar){
					fallo = true;
				} else if (SystemClock.elapsedRealtime()-t_ini>5000L){
					fallo = true;
				} else {
					System.gc();
				}
			}
		}
		if (fallo){
			mostrar_error_memoria();
			bmp = null;
		} else {
			try{
				mi_densificador.poner_densidad(bmp, densidad_hardware);
			} catch(Exception e){
			}
		}
		return bmp;
	}

	/**
	 * Stops smt_view drawing, then opens the error activity in a new task and finishes this one.
	 */
	private void mostrar_error_memoria(){
		if (mi_sview!=null){
			mi_sview.suspendida = true;
		}

		Intent i = new Intent(this,Error_OutOfMemory.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Only screens wide enough get the _hdpi images, and a null button is skipped, so dialogs can
	 * pass only the buttons they have.
	 */
	public void actualiza_botones_dpi_dialogo(ImageButton btn_ok, ImageButton btn_cancel, ImageButton btn_close){
		if (screen_width_pantalla>=LIMITE_ANCHO_PANTALLA_PASO_A_HDPI){
			if (btn_ok!=null){
				btn_ok.setImageResource(R.drawable.btn_ok_hdpi);
			}
			if (btn_cancel!=null){
				btn_cancel.setImageResource(R.drawable.btn_cancel_hdpi);
			}
			if (btn_close!=null){
				btn_close.setImageResource(R.drawable.btn_close_hdpi);
			}
		}
	}

	/**
	 * Passes the board size and number mode so the dialog can show which records list the score
	 * belongs to.
	 */
	public void pedir_nombre_record(){
		if (!mostrando_dialogo_nombre_record){
			mostrando_dialogo_nombre_record = true;
			dialogo_nombre_record = new DialogoNombreRecord(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
					getResources().getString(R.string.titu_pedir_nombre),
					getResources().getText(R.string.pedir_nombre_record),tmp_tamano_puzle,tmp_puzle_numeros,14,
					procesar_dialogo_nombre_record);
			dialogo_nombre_record.show();
		}
	}

	/**
	 * id_nuevo is -1 when opened from the main menu, so no row is marked as new.
	 */
	private void mostrar_records(boolean numerico, int piezas, long id_nuevo){
		if (!mostrando_dialogo_records){
			mostrando_dialogo_records = true;
			if (estado_actual==ESTADO_MENU){
				menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
			}
			dialogo_records = new DialogoRecords(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
					"Top "+String.valueOf(TOP_RECORDS),numerico,piezas,id_nuevo,
					procesar_dialogo_records);
			dialogo_records.show();
		}
	}

	/**
	 * Runs from MSG_ASIGNA_PROPIEDADES_MARCADORES after crear_marco has set mi_marco, whose
	 * rectangles are in drawing coordinates.
	 */
	private void asigna_propiedades_marcadores(){
		asigna_propiedades_marcador(mi_marcador_tiempo, marco.FUENTE_MARCADOR_PEQUE, mi_marco.rect_marcador_tiempo);
		asigna_propiedades_marcador(mi_marcador_piezas, marco.FUENTE_MARCADOR_PEQUE, mi_marco.rect_marcador_piezas);
		asigna_propiedades_marcador(mi_marcador_movimientos, marco.FUENTE_MARCADOR_PEQUE, mi_marco.rect_marcador_movimientos);
		asigna_propiedades_marcador(mi_marcador_puntos, marco.FUENTE_MARCADOR_GRANDE, mi_marco.rect_marcador_puntos);
	}

	/**
	 * recuadro is in drawing coordinates and is scaled to screen pixels. The text size uses the
	 * absolute scale, e.g. 22 becomes 33 px at escala_dpi_absoluta 1.5. The points marker, in
	 * FUENTE_MARCADOR_GRANDE, is raised by 3 absolute-scaled pixels.
	 */
	private void asigna_propiedades_marcador(TextView marcador, int fuente, Rect recuadro){
		// Gravity 0 leaves positioning to the margins, e.g. a rectangle at left 10 with
		// escala_dpi_pantalla 1.5 gets a 15 px left margin.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(escalar_dpi(recuadro.width(),ESCALA_PANTALLA),escalar_dpi(recuadro.height(),ESCALA_PANTALLA),0);
		lp.leftMargin = escalar_dpi(recuadro.left,ESCALA_PANTALLA);
		lp.topMargin = escalar_dpi(recuadro.top,ESCALA_PANTALLA);
		if (fuente==marco.FUENTE_MARCADOR_GRANDE){
			lp.topMargin -=int_3_escalado_absoluto;
		}

		marcador.setLayoutParams(lp);
		marcador.setGravity(Gravity.RIGHT);
		marcador.setTypeface(mi_sview.fuente_digital);
		// Gray shadow with a 0.5 radius and a 1-unit offset, both in absolute scale.
		marcador.setShadowLayer(
				escalar_dpi_float(0.5F,ESCALA_ABSOLUTA), 
				int_1_escalado_absoluto, int_1_escalado_absoluto, 
				Color.rgb(100,100,100));
		marcador.setTextColor(Color.BLACK);
		marcador.setTextSize(TypedValue.COMPLEX_UNIT_PX,escalar_dpi(fuente,ESCALA_ABSOLUTA));
	}

	/**
	 * Heavy work runs on a new thread. The picture is decoded, the board and frame are built, the
	 * pieces are shuffled or restored, and the first frame is drawn; the entry animation is then
	 * requested through mi_handler. If the board or frame cannot be created the thread stops there
	 * and trabajando stays true.
	 */
	private void iniciar_el_juego(final boolean resetear_puntos,final String pos_piezas,final int mov_iniciales,final int ult_mov){
		Runnable r = new Runnable(){
			@Override
			public void run(){
				Bitmap imagen = null;
				if (!tmp_puzle_numeros){
					switch(tmp_fuente_imagen){
					case FUENTE_IMAGEN_GALERIA_INTERNA:
						// The +1 skips entry 0, the numbered-board background.
						imagen = bitmap_de_recurso(imagenes_disponibles.get(tmp_indice_imagen_interna+1)[0],true);
						break;
					case FUENTE_IMAGEN_GALERIA_TELEFONO:
					{
						// Entries in the thumbnail lists are {file name, ImageView}, and the name
						// is relative to path_sd.
						String arch = (String) menu_modo.miniaturas_galeria.get(tmp_indice_imagen_galeria)[0];
						String ruta = path_sd+arch;
						// 0 decodes the file at full size, and crear_tablero recycles the result
						// once the board exists.
						imagen = bitmap_de_archivo(ruta, 0);
					}
					break;
					case FUENTE_IMAGEN_CAMARA:
					{
						String arch = (String) menu_modo.miniaturas_camara.get(tmp_indice_imagen_camara)[0];
						String ruta = path_sd+arch;
						imagen = bitmap_de_archivo(ruta, 0);
					}
					}	
				}
				crear_tablero(tmp_tamano_puzle, tmp_tamano_puzle, imagen, tmp_puzle_numeros);
				if (mi_tablero!=null){
					crear_marco(color_marco,color_marco_pm);				
					if (mi_marco!=null){
						mi_sview.suspendida = false;

						// A new game passes true, "" and zeros. A restore passes false with the
						// saved positions, move count and last move.
						mi_tablero.barajar_piezas(resetear_puntos,pos_piezas,mov_iniciales,ult_mov);							
						mi_sview.doDraw_marcadores();
						mi_sview.doDraw_tablero(mi_sview.mi_canvas,1);							

						mi_handler.sendEmptyMessage(MSG_ANIMAR_ENTRADA_TABLERO);
						trabajando = false;
					}
				}
			}
		};

		if (SMPNST){
			// The ad clock is stopped on the UI thread before the worker thread starts.
			ll_mi_anuncio.parar_reloj_anuncio();
		}
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Writing needs MEDIA_MOUNTED, and a read-only mount counts as not writable.
	 */
	private boolean se_puede_escribir_a_la_sd(){
		boolean e_s_r = false; //true: la tarjeta se puede escribir
		String estado = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(estado)) {
			e_s_r = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado)) {
			e_s_r = false;
		} else {
			e_s_r = false;
		}
		return e_s_r;
	}
	
	/**
	 * Reading accepts both a normal and a read-only mount.
	 */
	private boolean se_puede_leer_de_la_sd(){
		boolean e_s_r = false; //true: la tarjeta se puede leer
		String estado = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(estado)) {
			e_s_r = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(estado)) {
			e_s_r = true;
		} else {
			e_s_r = false;
		}
		return e_s_r;
	}
	
	//comprueba si hay cámara intentando abrirla y arrancar la vista previa
	private boolean hay_camara(){
		// Any failure in opening, attaching a preview surface, starting or stopping the preview
		// yields false. An opened camera is always released before returning.
		boolean hay = true;
		
		Camera mCameraDevice = null;
		
		try{
			mCameraDevice = Camera.open();
		} catch (RuntimeException e){ //sin cámara salta una RuntimeException
			hay = false;
		}
		
		if (mCameraDevice != null){
			SurfaceView sv = new SurfaceView(this);
			SurfaceHolder sh = sv.getHolder();
			try {
				mCameraDevice.setPreviewDisplay(sh);
			} catch (IOException e) {
				e.printStackTrace();
				hay = false;
			}
			if (hay){
				try{
					mCameraDevice.startPreview();
				} catch (Exception e){
					hay = false;
				}
				
				if (hay){
					try{
						mCameraDevice.stopPreview();
					} catch (Exception e){
						hay = false;
					}
				}
			}
			mCameraDevice.release();			
		} else {
			hay = false;
		}
		return hay;
	}
	
	//decodifica reduciendo por potencias de 2 mientras ambos lados sigan siendo al menos lado_minimo_aproximado
	private Bitmap bitmap_de_uri (Uri el_uri, int lado_minimo_aproximado) throws FileNotFoundException{
		Bitmap bmp;
		if (lado_minimo_aproximado<=0){
			bmp=BitmapFactory.decodeStream(getContentResolver().openInputStream(el_uri));
		} else {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(getContentResolver().openInputStream(el_uri), null, o);
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if ((width_tmp / 2 < lado_minimo_aproximado) || (height_tmp / 2 < lado_minimo_aproximado))
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(el_uri), null, o2);
		}
		return bmp;
	}
	
	/**
	 * Same power-of-two sampling as bitmap_de_uri, but it reads a file path, and BitmapFactory
	 * returns null for a missing or unreadable file.
	 */
	private Bitmap bitmap_de_archivo(String ruta, int lado_minimo_aproximado){
		Bitmap bmp;
		if (lado_minimo_aproximado<=0){
			bmp = BitmapFactory.decodeFile(ruta);
		} else {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(ruta, o);
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
			    if ((width_tmp / 2 < lado_minimo_aproximado) || (height_tmp / 2 < lado_minimo_aproximado))
			        break;
			    width_tmp /= 2;
			    height_tmp /= 2;
			    scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bmp = BitmapFactory.decodeFile(ruta, o2);
		}
    	return bmp;
	}
	
	/**
	 * Compresses to JPEG at quality 80 in memory before writing. It does nothing when the card is
	 * not writable, and IO errors are only printed.
	 */
	private void guardar_imagen(String ruta, Bitmap bmp){
		if (se_puede_escribir_a_la_sd()){
    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			File f = new File(ruta);
			try {
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					fo.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
    }
	
	//agrega la miniatura del archivo a la galería de la fuente actual
	private void agregar_imagen_externa(String archivo){
		Bitmap bmp = bitmap_de_archivo(path_sd+archivo, menu_modo.lado_iv_gal);
    	if (bmp!=null){
    		bmp = adapta_imagen(bmp,menu_modo.lado_iv_gal,menu_modo.lado_iv_gal);
    	}
    	ImageView iv = new ImageView(this);
    	iv.setImageBitmap(bmp);
    	iv.setLayoutParams(new Gallery.LayoutParams(menu_modo.lado_iv_gal, menu_modo.lado_iv_gal));
    	iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	iv.setBackgroundColor(Color.WHITE);
    	iv.setPadding(int_1_escalado_absoluto, int_1_escalado_absoluto, int_1_escalado_absoluto, int_1_escalado_absoluto);
    	switch(tmp_fuente_imagen){
    	case FUENTE_IMAGEN_GALERIA_TELEFONO:
    		menu_modo.miniaturas_galeria.add(new Object[]{archivo,iv});
    		menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_galeria);
    		menu_modo.galeria_imagen_externa.setSelection(menu_modo.miniaturas_galeria.size()-1);
    		menu_modo.btn_imagen_externa_borrar.setVisibility(View.VISIBLE);
    		break;
    	case FUENTE_IMAGEN_CAMARA:
    		menu_modo.miniaturas_camara.add(new Object[]{archivo,iv});
    		menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_camara);
    		menu_modo.galeria_imagen_externa.setSelection(menu_modo.miniaturas_camara.size()-1);
    		menu_modo.btn_imagen_externa_borrar.setVisibility(View.VISIBLE);
    		break;
    	}
	}

	/**
	 * Advances the queue with wraparound, e.g. with 3 songs index 2 goes back to 0, and starts the
	 * next track.
	 */
	private class cancion_terminada implements MediaPlayer.OnCompletionListener{
		@Override
		public void onCompletion(MediaPlayer mp) {
			musica_actual = (musica_actual+1)%cola_musica.size();
			carga_musica(musica_actual);
			try{
				mi_mediaplayer.start();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			} catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ignores clicks while the menu is changing. Each branch requires its menu's activado and
	 * clears it first to block repeated clicks; the dialog listeners or the next menu set it
	 * again. The first matching branch wins.
	 */
	private class click_boton_menu implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (!menu_completo.cambiando_menu){
				if (menu_inicio.activado && v.equals(menu_inicio.btn_iniciar)){
					menu_inicio.activado = false;
					muestra_menu_modo();
				} else if (menu_inicio.activado && v.equals(menu_inicio.btn_opciones)){
					menu_inicio.activado = false;
					muestra_menu_opciones();
				} else if (menu_inicio.activado && v.equals(menu_inicio.btn_records)){
					menu_inicio.activado = false;
					
					if (!mostrando_dialogo_acerca){
						mostrar_records(tmp_puzle_numeros,tmp_tamano_puzle,-1);
					}
				} else if (menu_inicio.activado && v.equals(menu_inicio.btn_ayuda)){
					menu_inicio.activado = false;
					muestra_menu_ayuda();
				} else if (menu_inicio.activado && v.equals(menu_inicio.btn_salir)){
					menu_inicio.activado = false;
					pedir_confirmacion(CONFIRMAR_SALIDA_APP);
				} else if (menu_opciones.activado && v.equals(menu_opciones.btn_volver)){

					//Si cambió la calidad gráfica, pide confirmación para reiniciar y aplicarla.
					menu_opciones.activado = false;
					if (calidad_actual==calidad_inicial){
						muestra_menu_inicial();
					} else {
						pedir_confirmacion(CONFIRMAR_CAMBIO_CALIDAD);
					}
				} else if (menu_opciones.activado && v.equals(menu_opciones.btn_volumen)){
					menu_opciones.activado = false;
					if (!mostrando_dialogo_volumen){
						mostrando_dialogo_volumen = true;

						menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
						dialogo_volumen = new DialogoVolumen(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
								procesar_dialogo_volumen);
						dialogo_volumen.show();
					}
				} else if (menu_opciones.activado && v.equals(menu_opciones.btn_color)){
					menu_opciones.activado = false;
					if (!mostrando_dialogo_color){
						mostrando_dialogo_color = true;
						menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
						dialogo_color = new DialogoColorMarco(SlideMyTiles.this, 
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
								procesar_dialogo_color);
						dialogo_color.show();
					}
				} else if (menu_opciones.activado && v.equals(menu_opciones.btn_calidades)){
					// Cycles through the options of this screen class, e.g. 0, 1, 2, 0 on a large
					// screen. It is saved only when the restart prompt is accepted.
					calidad_actual = (calidad_actual+1)%calidades[mi_tipo_calidades].length;
					menu_opciones.actualiza_btn_calidades();
				} else if (menu_opciones.activado && v.equals(menu_opciones.btn_casillas_bien)){
					marcar_casillas_en_vez_de_tintar = !marcar_casillas_en_vez_de_tintar;
					mis_preferencias_edit.putBoolean(PREF_MARCAR_CASILLA_BIEN_EN_VEZ_DE_TINTAR,marcar_casillas_en_vez_de_tintar);
					mis_preferencias_edit.commit();
					menu_opciones.actualiza_btn_casillas_bien();
				} else if (menu_modo.activado && v.equals(menu_modo.btn_volver)){
					menu_modo.activado = false;
					muestra_menu_inicial();
				} else if (menu_modo.activado && v.equals(menu_modo.btn_jugar)){
					menu_modo.activado = false;
					if (!tmp_puzle_numeros){ //si uso imagen
						// A picture game needs at least one saved picture for the phone gallery or
						// camera source.
						if ((tmp_fuente_imagen==FUENTE_IMAGEN_CAMARA && menu_modo.miniaturas_camara.size()<=0) ||
								(tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO && menu_modo.miniaturas_galeria.size()<=0)){
							mostrar_error_no_hay_imagenes();
							return;
						}
						guarda_indice_imagen_menu_modo(tmp_fuente_imagen);
					}
					menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
					trabajando = true;

					// The game thread is started at once, and the loading animation begins 300 ms
					// later.
					Message msg = new Message();
					msg.what = MSG_MOSTRAR_CARGANDO;
					mi_handler.sendMessageDelayed(msg, 300L);
					mi_handler.sendEmptyMessage(MSG_INICIAR_JUEGO);
				} else if (menu_modo.activado && v.equals(menu_modo.btn_tamano)){
					// Wraps from SMPNST_TM back to 3, e.g. 3, 4, 5, 6, 3 when SMPNST is true.
					tmp_tamano_puzle++;
					if (tmp_tamano_puzle>SMPNST_TM){
						tmp_tamano_puzle = 3;
					}
					menu_modo.btn_tamano.setText(getResources().getString(R.string.tamano_puzle)+" "+tmp_tamano_puzle+"X"+tmp_tamano_puzle);
					mis_preferencias_edit.putInt(PREF_TMP_TAMANO_PUZLE,tmp_tamano_puzle);
					mis_preferencias_edit.commit();
				} else if (menu_modo.activado && v.equals(menu_modo.btn_numeros)){
					//rota entre números, imagen interna, galería y cámara
					if (tmp_puzle_numeros){
						// Internal pictures go to the phone gallery only when SMPNST is false. The
						// phone gallery goes to the camera only when one was found, and every
						// other step returns to numbers.
						tmp_puzle_numeros = false;
						tmp_fuente_imagen = FUENTE_IMAGEN_GALERIA_INTERNA;
					} else {
						if (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_INTERNA){
							if (!SMPNST){
								tmp_fuente_imagen = FUENTE_IMAGEN_GALERIA_TELEFONO;
							} else {
								tmp_puzle_numeros = true;								
							}
						} else if (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO){
							if (camara_disponible){
								tmp_fuente_imagen = FUENTE_IMAGEN_CAMARA;
							} else {
								tmp_fuente_imagen = FUENTE_IMAGEN_GALERIA_INTERNA;
								tmp_puzle_numeros = true;
							}
						} else if (tmp_fuente_imagen==FUENTE_IMAGEN_CAMARA){
							tmp_fuente_imagen = FUENTE_IMAGEN_GALERIA_INTERNA;
							tmp_puzle_numeros = true;
						}
					}
					actualiza_fuente_imagen_menu_modo();
					mis_preferencias_edit.putBoolean(PREF_TMP_PUZLE_NUMEROS,tmp_puzle_numeros);
					mis_preferencias_edit.putInt(PREF_TMP_PUZLE_FUENTE_IMAGEN,tmp_fuente_imagen);
					mis_preferencias_edit.commit();
				} else if (menu_modo.activado && v.equals(menu_modo.btn_imagen_externa)){ 
					// Adding works only in picture mode with an external source, and only below
					// MAXIMO_NUMERO_IMAGENES_GALERIA_Y_CAMARA pictures for that source.
					if (!tmp_puzle_numeros && (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO||tmp_fuente_imagen==FUENTE_IMAGEN_CAMARA)){
						if ((tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO && menu_modo.miniaturas_galeria.size()<MAXIMO_NUMERO_IMAGENES_GALERIA_Y_CAMARA) ||
								(tmp_fuente_imagen==FUENTE_IMAGEN_CAMARA && menu_modo.miniaturas_camara.size()<MAXIMO_NUMERO_IMAGENES_GALERIA_Y_CAMARA)){
							agregar_imagen_externa();
						} else {
							mostrar_error_no_caben_imagenes();
						}
					}
				} else if (menu_modo.activado && v.equals(menu_modo.btn_imagen_externa_borrar)){
					if (!tmp_puzle_numeros && (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO||tmp_fuente_imagen==FUENTE_IMAGEN_CAMARA)){
						pedir_confirmacion(CONFIRMAR_BORRADO_IMAGEN);
					}
				} else if (menu_ayuda.activado && v.equals(menu_ayuda.btn_volver)){
					menu_ayuda.activado = false;
					muestra_menu_inicial();
				} else if (menu_ayuda.activado && v.equals(menu_ayuda.btn_acerca)){
					menu_ayuda.activado = false;
					if (!mostrando_dialogo_acerca){
						mostrando_dialogo_acerca = true;
						menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
						String version="";
						PackageInfo pi;
						try {
							pi = getPackageManager().getPackageInfo(NOMBRE_MI_PACKAGE, 0);
							version = " v"+pi.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (SMPNST){
							version=" Lite (Preview)"+version;
						}
						String titulo = "SlideMyTiles!" + version;
						dialogo_acerca = new DialogoAcerca(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
								titulo, 
								getResources().getText(R.string.acerca_texto),-1,
								procesar_dialogo_acerca);
						dialogo_acerca.show();
					}
				} else if (menu_ayuda.activado && v.equals(menu_ayuda.btn_ayuda)){
					menu_ayuda.activado = false;
					if (!mostrando_dialogo_acerca){
						mostrando_dialogo_acerca = true;
						menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_CONGELAR);
						dialogo_acerca = new DialogoAcerca(SlideMyTiles.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
								getResources().getString(R.string.ayuda_titulo), 
								getResources().getText(R.string.ayuda_texto),14,
								procesar_dialogo_acerca);
						dialogo_acerca.show();
					}
				} else if (menu_ayuda.activado && v.equals(menu_ayuda.btn_changelog)){
					menu_ayuda.activado = false;
					if (!mostrando_dialogo_acerca){
						mostrar_changelog();
					}
				}
			}
		}
	}

	private class click_checkbox_menu implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// movimiento_suave is read from the wrapper after the inner check box changes, and it
			// is saved right away.
			if (buttonView.equals(menu_opciones.chk_mov_suave.chkbox)){
				movimiento_suave = menu_opciones.chk_mov_suave.isChecked();
				mis_preferencias_edit.putBoolean(PREF_MOVIMIENTO_SUAVE,movimiento_suave);
				mis_preferencias_edit.commit();
			}
		}
	}

	/**
	 * Stops the clock but keeps the time, slides the board out to the right, re-enables the Play
	 * buttons and reopens the mode menu. trabajando blocks Back during the change.
	 */
	public void salir_del_juego_al_menu(){
		parar_reloj(false);
		if (SMPNST){
			ll_mi_anuncio.iniciar_reloj_anuncio();
		}
		trabajando = true;

		Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_from_left);
		Animation anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_to_right);

		anim_in.setStartOffset(0);
		anim_out.setStartOffset(0);
		anim_in.setDuration(1500);
		anim_out.setDuration(1500);

		mi_vf_juego.setInAnimation(anim_in);
		mi_vf_juego.setOutAnimation(anim_out);
		flip_viewflipper_juego();
		menu_inicio.btn_iniciar.setEnabled(true);
		menu_modo.btn_jugar.setEnabled(true);
		muestra_base_menu(false);
		muestra_menu_modo();

		estado_actual = ESTADO_MENU;
		menu_actual = MENU_MODO;

		mi_sview.suspendida = false;
		trabajando = false;		
	}

	//muestra u oculta las galerías y textos según la fuente de imagen elegida
	private void actualiza_fuente_imagen_menu_modo(){
		if (tmp_puzle_numeros){
			menu_modo.btn_numeros.setText(R.string.modo_numeros);
			menu_modo.galeria.setVisibility(View.INVISIBLE);
			if (!SMPNST){
				menu_modo.ll_imagen_externa.setVisibility(View.INVISIBLE);
			}
		} else {
			// With SMPNST only internal pictures exist, so any other saved source is reset and
			// saved.
			if (SMPNST && tmp_fuente_imagen!=FUENTE_IMAGEN_GALERIA_INTERNA){
				tmp_fuente_imagen = FUENTE_IMAGEN_GALERIA_INTERNA;
				mis_preferencias_edit.putInt(PREF_TMP_PUZLE_FUENTE_IMAGEN, tmp_fuente_imagen);
				mis_preferencias_edit.commit();
			}
			switch (tmp_fuente_imagen){
			case FUENTE_IMAGEN_GALERIA_INTERNA:
				menu_modo.btn_numeros.setText(R.string.modo_imagen);
				// Clamps a stale saved index to the current item count, e.g. index 7 with 5
				// pictures becomes 4.
				if (tmp_indice_imagen_interna>(menu_modo.galeria.getCount()-1)){
					tmp_indice_imagen_interna = (menu_modo.galeria.getCount()-1);
				} else if (tmp_indice_imagen_interna<0){
					tmp_indice_imagen_interna = 0;
				}
				Log.d("SMT","voy a poner la imagen interna: "+tmp_indice_imagen_interna);
				menu_modo.galeria.setSelection(tmp_indice_imagen_interna);
				menu_modo.galeria.setVisibility(View.VISIBLE);
				if (!SMPNST){
					menu_modo.ll_imagen_externa.setVisibility(View.INVISIBLE);
				}
				break;
			case FUENTE_IMAGEN_GALERIA_TELEFONO:
				menu_modo.btn_numeros.setText(R.string.modo_imagen_galeria);
				menu_modo.btn_imagen_externa.setImageResource(menu_modo.recurso_seleccionar);

				menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_galeria);
				((Menu_Modo.gallery_handler)menu_modo.galeria_imagen_externa.getOnItemSelectedListener()).set_fuente(FUENTE_IMAGEN_GALERIA_TELEFONO);
				if (tmp_indice_imagen_galeria>(menu_modo.galeria_imagen_externa.getCount()-1)){
					tmp_indice_imagen_galeria = (menu_modo.galeria_imagen_externa.getCount()-1);
				} else if (tmp_indice_imagen_galeria<0){
					tmp_indice_imagen_galeria = 0;
				}
				if (menu_modo.miniaturas_galeria.size()>0){
					menu_modo.galeria_imagen_externa.setSelection(tmp_indice_imagen_galeria);
					menu_modo.btn_imagen_externa_borrar.setVisibility(View.VISIBLE);
				} else {
					menu_modo.btn_imagen_externa_borrar.setVisibility(View.INVISIBLE);
				}
				menu_modo.galeria.setVisibility(View.INVISIBLE);
				menu_modo.ll_imagen_externa.setVisibility(View.VISIBLE);
				break;
			case FUENTE_IMAGEN_CAMARA:
				menu_modo.btn_numeros.setText(R.string.modo_imagen_camara);
				menu_modo.btn_imagen_externa.setImageResource(menu_modo.recurso_capturar);
				menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_camara);
				((Menu_Modo.gallery_handler)menu_modo.galeria_imagen_externa.getOnItemSelectedListener()).set_fuente(FUENTE_IMAGEN_CAMARA);
				if (tmp_indice_imagen_camara>(menu_modo.galeria_imagen_externa.getCount()-1)){
					tmp_indice_imagen_camara = (menu_modo.galeria_imagen_externa.getCount()-1);
				} else if (tmp_indice_imagen_camara<0){
					tmp_indice_imagen_camara = 0;
				}
				if (menu_modo.miniaturas_camara.size()>0){
					menu_modo.galeria_imagen_externa.setSelection(tmp_indice_imagen_camara);
					menu_modo.btn_imagen_externa_borrar.setVisibility(View.VISIBLE);
				} else {
					menu_modo.btn_imagen_externa_borrar.setVisibility(View.INVISIBLE);
				}
				menu_modo.galeria.setVisibility(View.INVISIBLE);
				menu_modo.ll_imagen_externa.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * Removes the selected entry, resets the adapter and selects the same position or the new last
	 * one, e.g. deleting index 4 of 5 selects 3. It then deletes the file from the card. An empty
	 * list hides the delete button.
	 */
	private void borrar_imagen_actual(){
		int p = menu_modo.galeria_imagen_externa.getSelectedItemPosition();
		String arch;
		if (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO){
			arch = (String)menu_modo.miniaturas_galeria.get(p)[0];
			menu_modo.ult_imagen_gal = -1;
			menu_modo.miniaturas_galeria.remove(p);
			menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_galeria);
			if (menu_modo.miniaturas_galeria.size()>0){
				int np;
				if (p<=menu_modo.miniaturas_galeria.size()-1){
					np=p;
				} else {
					np=menu_modo.miniaturas_galeria.size()-1;
				}
				menu_modo.galeria_imagen_externa.setSelection(np);
			} else {
				menu_modo.btn_imagen_externa_borrar.setVisibility(View.INVISIBLE);
			}
		} else {
			arch = (String) menu_modo.miniaturas_camara.get(p)[0];
			menu_modo.ult_imagen_cam = -1;
			menu_modo.miniaturas_camara.remove(p);
			menu_modo.galeria_imagen_externa.setAdapter(menu_modo.fuente_camara);
			if (menu_modo.miniaturas_camara.size()>0){
				int np;
				if (p<=menu_modo.miniaturas_camara.size()-1){
					np=p;
				} else {
					np=menu_modo.miniaturas_camara.size()-1;
				}
				menu_modo.galeria_imagen_externa.setSelection(np);
			} else {
				menu_modo.btn_imagen_externa_borrar.setVisibility(View.INVISIBLE);
			}
		}
		if (arch!=""){
			File f = new File(path_sd+arch);
			f.delete();
		}
	}
	
	//lanza la galería (con recorte cuadrado) o la cámara, que dejan la imagen en el archivo temporal
	private void agregar_imagen_externa(){
		Intent photoPickerIntent;
		final File tmpf = new File(path_sd+ARCHIVO_TEMPORAL);
		if (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO){ //Galería
			photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			photoPickerIntent.putExtra("crop", "true");
	        photoPickerIntent.putExtra("aspectX", 1);
	        photoPickerIntent.putExtra("aspectY", 1);
		} else { //camara
			photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
			    Uri.fromFile(tmpf));
		photoPickerIntent.putExtra("outputFormat",
			    Bitmap.CompressFormat.JPEG.toString());

		if (tmpf.exists()){
			tmpf.delete();
		}
		if (tmp_fuente_imagen==FUENTE_IMAGEN_GALERIA_TELEFONO){ //Galería
			startActivityForResult(photoPickerIntent, ACTIVIDAD_SELECCION_IMAGEN_DE_GALERIA);
		} else { //camara
			startActivityForResult(photoPickerIntent, ACTIVIDAD_CAPTURA_IMAGEN_CAMARA);
		}
	}
	
	static final int ACTIVIDAD_SELECCION_IMAGEN_DE_GALERIA = 1;
	static final int ACTIVIDAD_CAPTURA_IMAGEN_CAMARA = 2;
	
	/**
	 * Prefers the temporary file over a returned URI. The picture is decoded down to about 600 px,
	 * saved as a timestamped JPEG in path_sd and added as a thumbnail, and the temporary file is
	 * then deleted. A camera result with no temporary file leaves selectedImage null and changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
		    Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if ((requestCode==ACTIVIDAD_SELECCION_IMAGEN_DE_GALERIA || requestCode==ACTIVIDAD_CAPTURA_IMAGEN_CAMARA) && 
        		resultCode == RESULT_OK) {
            Uri selectedImage=null;
            if (requestCode==ACTIVIDAD_SELECCION_IMAGEN_DE_GALERIA){
            	selectedImage = imageReturnedIntent.getData();
            }
            //si existe el archivo temporal, se usa ese
    		File tmpf = new File(path_sd+ARCHIVO_TEMPORAL);	
			if (tmpf.exists()){
				selectedImage = Uri.fromFile(tmpf);
			}
            Bitmap bmp = null;
            if (selectedImage!=null){
                Date d = new Date();
                String archivo;
            	if (requestCode==ACTIVIDAD_SELECCION_IMAGEN_DE_GALERIA){
                	archivo = ARCHIVO_GALERIA;
                } else {
                	archivo = ARCHIVO_CAMARA;
                }
                archivo = archivo.replace("%1", "_"+fmt20ceros.format(d.getTime())); //el nombre lleva la fecha actual

            	try {
                	bmp = bitmap_de_uri(selectedImage, 600);
                } catch (FileNotFoundException e) {
                	e.printStackTrace();
                }
            	if (bmp!=null){
            		guardar_imagen(path_sd+archivo,bmp);
            		bmp.recycle();
            	}
				agregar_imagen_externa(archivo);
				if (tmpf.exists()){
					tmpf.delete();
				}
            }
        }
    }

	/**
	 * Re-enables the current menu only when still in the menu state, and always clears the dialog
	 * flag.
	 */
	private class valores_DialogoAcerca implements DialogoAcerca.ReadyListener{
		@Override
		public void ready() {
			if (menu_completo!=null && estado_actual==ESTADO_MENU){
				menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_DESCONGELAR);
				menu_completo.menu_actual.activado = true;
			}
			mostrando_dialogo_acerca = false;
		}
	}

	/**
	 * The new colors apply to the next crear_marco even when not saved. grabar decides only
	 * whether they persist.
	 */
	private class valores_DialogoColorMarco implements DialogoColorMarco.ReadyListener{
		@Override
		public void ready(int tinte, int punto_medio, boolean grabar) {
			color_marco = tinte;
			color_marco_pm = punto_medio;
			menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_DESCONGELAR);
			if (grabar){
				mis_preferencias_edit.putInt(PREF_COLOR_MARCO, color_marco);
				mis_preferencias_edit.putInt(PREF_COLOR_MARCO_PM, color_marco_pm);
				mis_preferencias_edit.commit();
			}
			mostrando_dialogo_color = false;
			menu_opciones.activado = true;
		}
	}

	/**
	 * Accepting acts on the type. Cancelling a quality change waits 500 ms, restores
	 * calidad_inicial and shows the main menu. Any other cancel restores the state saved by
	 * pedir_confirmacion, so a paused game resumes and its clock runs again.
	 */
	private class valores_DialogoConfirmar implements DialogoConfirmar.ReadyListener{
		int est_anterior;

		@Override
		public void ready(int tipo, boolean aceptar) {
			mostrando_dialogo_confirmar = false;
			if (aceptar){
				switch (tipo){
				case CONFIRMAR_SALIDA_APP:
					salir_del_programa_queriendo();
					break;
				case CONFIRMAR_SALIDA_AL_MENU:
					// Marks the final-message animation as finished before the exit animation is
					// requested.
					mi_sview.animacion_mensaje_final_terminada = true;
					mi_handler.sendEmptyMessage(MSG_ANIMAR_SALIDA_TABLERO);
					break;
				case CONFIRMAR_CAMBIO_CALIDAD:
					//la calidad nueva se aplica al volver a iniciar la aplicación
					mis_preferencias_edit.putInt(PREF_CALIDAD_GRAFICA, calidad_actual);
					menu_actual = MENU_PRINCIPAL;
					salir_del_programa_queriendo();
					break;
				case CONFIRMAR_BORRADO_IMAGEN:
				{
					Runnable r = new Runnable(){
						@Override
						public void run(){
							borrar_imagen_actual();
						}
					};
					// Posted so the deletion runs after the dialog callback has returned.
					mi_handler.post(r);
				}
				break;
				}
			} else if (tipo==CONFIRMAR_CAMBIO_CALIDAD){
				Runnable r = new Runnable(){
					@Override
					public void run(){
						calidad_actual = calidad_inicial;
						muestra_menu_inicial();
					}
				};
				mi_handler.postDelayed(r, 500L);
			} else {
				if (est_anterior==ESTADO_MENU){
					menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_DESCONGELAR);
					menu_inicio.activado = true;
				}
				estado_actual = est_anterior;
			}
		}
	}

	/**
	 * Saving inserts the score, trims the list to TOP_RECORDS and shows the records, and that
	 * dialog's listener then leaves the board. Skipping clears id_ultimo_record and leaves the
	 * board at once.
	 */
	private class valores_DialogoNombreRecord implements DialogoNombreRecord.ReadyListener{
		@Override
		public void ready(String nombre, boolean grabar) {
			if (grabar){
				id_ultimo_record = mis_records.insertar_record(mi_puntuacion, tiempo_s+tiempo_m*60,
						mi_tablero.num_movimientos, nombre, tmp_tamano_puzle, tmp_puzle_numeros);
				mis_records.limpiar_records(tmp_puzle_numeros, tmp_tamano_puzle, TOP_RECORDS);
			}
			mostrando_dialogo_nombre_record = false;
			if (!grabar){
				id_ultimo_record = -1;
				mi_handler.sendEmptyMessage(MSG_ANIMAR_SALIDA_TABLERO);
			} else {
				mi_handler.sendEmptyMessage(MSG_MOSTRAR_RECORDS);
			}
		}
	}

	/**
	 * Opened from the menu, it re-enables that menu. Opened after a game, it triggers the exit
	 * animation back to the menu.
	 */
	private class valores_DialogoRecords implements DialogoRecords.ReadyListener{
		@Override
		public void ready() {
			if (menu_completo!=null && estado_actual==ESTADO_MENU){
				menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_DESCONGELAR);
				menu_completo.menu_actual.activado = true;
			} else if (estado_actual!=ESTADO_MENU){
				mi_handler.sendEmptyMessage(MSG_ANIMAR_SALIDA_TABLERO);
			}
			mostrando_dialogo_records = false;
		}
	}

	/**
	 * The volumes apply immediately to music and to later effects. grabar decides only whether
	 * they persist, and the options menu is re-enabled either way.
	 */
	private class valores_DialogoVolumen implements DialogoVolumen.ReadyListener{
		@Override
		public void ready(float vm, float ve, float vt, boolean grabar) {
			vol_musica = vm;
			vol_efectos = ve;
			vol_toggle = vt;
			cambiar_volumen_musica();
			menu_completo.handler.sendEmptyMessage(PantallaMenuSMT.MSG_DESCONGELAR);
			if (grabar){
				mis_preferencias_edit.putFloat(PREF_VOLUMEN_MUSICA, vol_musica);
				mis_preferencias_edit.putFloat(PREF_VOLUMEN_EFECTOS, vol_efectos);
				mis_preferencias_edit.putFloat(PREF_VOLUMEN_TOGGLE, vol_toggle);
				mis_preferencias_edit.commit();
			}
			mostrando_dialogo_volumen = false;
			menu_opciones.activado = true;
		}
	}
}
