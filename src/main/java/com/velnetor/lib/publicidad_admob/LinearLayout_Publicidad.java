package com.velnetor.lib.publicidad_admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * With mostrar_anuncios false this is an empty layout and every method does nothing.
 */
public class LinearLayout_Publicidad extends LinearLayout 
{      
   public static final String TEST_EMULATOR = AdRequest.TEST_EMULATOR;
   
   private AdRequest mi_adrequest;
   private AdView mi_anuncio;
   private boolean mostrar_anuncios;
   
   private long tiempo_ultimo_anuncio = 0;
   private Timer timer_anuncio = null;
   private TimerTask timertask_anuncio = null;
   
   public long tiempo_minimo_entre_anuncios = 20000; //20 s entre anuncios continuados
   public long intervalo_refresco = 30000; //cada 30 segundos salta el timer de refresco
   
   Handler mi_handler = new Handler();
    
    //Runnable que ejecutará el handler, refrescando el anuncio con cada run()
    Runnable r_anuncio = new Runnable()
    {
       public void run() 
       { 
          // A load queued just before liberar_todo finds the view released and does nothing.
          if (mi_anuncio != null)
             mi_anuncio.loadAd(mi_adrequest);
       } 
     };

   public LinearLayout_Publicidad (Context context, String publisher_id, boolean mostrar_anuncios) 
   {
      super(context);
      this.mostrar_anuncios = mostrar_anuncios;
      
      if (this.mostrar_anuncios == true)
      {
         mi_adrequest = new AdRequest ();
         // 320x50 dp in pixels, truncated; at density 1.5 that is 480x75.
         int w = (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
         int h = (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
         LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams (w,h);
         llp.gravity = Gravity.CENTER_HORIZONTAL;
         this.setLayoutParams(llp);
         this.setGravity(Gravity.CENTER_HORIZONTAL);
         this.setBackgroundColor (0xff000000);
         
         mi_anuncio = null;
         while (mi_anuncio == null)
            mi_anuncio = new AdView ((Activity)context, AdSize.BANNER, publisher_id);
         this.addView (mi_anuncio);
         
         iniciar_reloj_anuncio();
      }
   }
   
   //Esta función es llamada desde el timer, y la clave es que solamente refresca si ha pasado
   // el tiempo mínimo desde el último anuncio que se haya lanzado, para evitar el "spamming"
   public void refrescar_anuncio ()
   {
      if (this.mostrar_anuncios == true  &&  this.mi_anuncio != null)
      {
         long t = SystemClock.elapsedRealtime ();
         // If the clock reads no later than the last load, no ad is loaded; the baseline is only
         // reset, so the next load waits the full minimum.
         if (t > tiempo_ultimo_anuncio)
         {
            if (t - tiempo_ultimo_anuncio >= tiempo_minimo_entre_anuncios)
            {
               try
               {
                  // Timer ticks run on the Timer's own thread, so the load is posted to the
                  // Handler created with this view, on the constructor's thread.
                  mi_handler.post (r_anuncio);
                  tiempo_ultimo_anuncio = t;
               }
               catch (Exception e)
               {               
               }
            }
         }
         else
         {
            tiempo_ultimo_anuncio = t;
         }
      }
   }
   
   //iniciar_reloj_anuncio se encarga de arrancar el timer de refresco de los anuncios
   public void iniciar_reloj_anuncio ()
   {
      if (this.mostrar_anuncios == true  &&  
            this.mi_anuncio != null  &&  timer_anuncio == null)
      {
         // Zero as baseline lets the first tick (delay 0) load at once, whenever more than 20000
         // ms have passed since boot.
         tiempo_ultimo_anuncio = 0;
         timer_anuncio = new Timer ();
         timertask_anuncio = new TimerTask ()
         {
            @Override
            public void run()
            {
               refrescar_anuncio();
            }         
         };
         // With 30000 ms ticks and a 20000 ms minimum, ticks at 0, 30 and 60 s each pass the gap
         // check. Later changes to intervalo_refresco do not alter a running Timer.
         timer_anuncio.schedule (timertask_anuncio, 0, intervalo_refresco);
      }
   }
   
   //parar_reloj_anuncio se encarga de detener el reloj
   public void parar_reloj_anuncio ()
   {
      if (this.mostrar_anuncios == true  &&  
            this.mi_anuncio != null  &&  timer_anuncio != null)
      {
         timer_anuncio.cancel();
         // A cancelled Timer cannot be scheduled again; nulling it lets iniciar_reloj_anuncio
         // create a new one.
         timer_anuncio = null;
         timertask_anuncio = null;
      }
   }
   
   public void liberar_todo ()
   {
      if (this.mostrar_anuncios == true)
      {
         parar_reloj_anuncio ();
         
         mi_adrequest = null;
         mi_anuncio.destroy ();
         mi_anuncio = null;
         
         mi_handler = null;
         r_anuncio = null;
      }
   }
   
   public void addTestDevice  (String dispositivo)
   {
      if (this.mostrar_anuncios == true)
         mi_adrequest.addTestDevice (dispositivo);
   }
}
