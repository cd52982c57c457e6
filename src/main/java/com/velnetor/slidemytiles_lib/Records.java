/*
 * Stores high-score records for the puzzle in a SQLite table and answers top-N queries per
 * category, where a category is the numeric flag plus the board size. puntos_a_cadena packs each
 * score's points, time and moves into one fixed-width text column, so a plain descending text sort
 * ranks the records. cadena_a_puntos and cursor_a_valores unpack rows back into Valores_Record.
 * open() must be called before any other method, since db stays null until then and close() sets
 * it back to null. leer_records_categoria feeds limpiar_records, which deletes the rows beyond the
 * kept count, and comprobar_si_es_record, which tests a new score against the top entries.
 */
package com.velnetor.slidemytiles_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class Records 
{
	private static final String DATABASE_NAME		= "slidemytiles";
	private static final String DATABASE_TABLE		= "records";
	private static final int DATABASE_VERSION		= 1;
	
    private static final String CAMPO_ID				= "_id";
    private static final String CAMPO_PUZLE_NUMERICO	= "puzle_numerico";
    private static final String CAMPO_TAMANO_PUZLE		= "tamano_puzle";
    private static final String CAMPO_NOMBRE			= "nombre";
    private static final String CAMPO_PUNTUACION		= "puntuacion";
    private static final String PUNTUACION_PUNTOS		= "puntos";
    private static final String PUNTUACION_TIEMPO		= "tiempo";
    private static final String PUNTUACION_MOVIMIENTOS	= "movimientos";
    
    /**
     * Holder for one decoded row; tiempo and movimientos hold the real values, not the inverted
     * ones kept in the table.
     */
    class Valores_Record 
    {
        long id;
        boolean puzle_numerico;
        int tamano_puzle;
        String nombre;
        int puntos;
        int tiempo;
        int movimientos;
    }
    
	/**
	 * The table name is written literally here and must match DATABASE_TABLE; the score column is
	 * text because it holds the packed string.
	 */
	private static final String DATABASE_CREATE =
        "create table records (" + CAMPO_ID + " integer primary key autoincrement, "
                       + CAMPO_PUZLE_NUMERICO + " integer not null, "
                       + CAMPO_TAMANO_PUZLE + " integer not null, "
                       + CAMPO_NOMBRE + " text not null, "
               	       + CAMPO_PUNTUACION + " text not null);";
	
	private final Context mContext;
	private DatabaseHelper DBHelper;
    private SQLiteDatabase db = null;
    
	public Records(Context ctx) 
    {
        mContext = ctx;
        DBHelper = new DatabaseHelper(mContext);
    }
		
	/**
	 * onCreate builds the schema only when the database file does not exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        }
    }    
		
    //---opens the database---
    public void open() throws SQLException 
    {
        // Every query, insert and delete goes through db, so this must run first.
        db = DBHelper.getWritableDatabase();
    }

    //---closes the database---    
    public void close() 
    {
    	DBHelper.close();
    	db = null;
    }
    
    /**
     * Packs a score into one sortable string. Points are padded to 7 digits, and time and moves
     * are subtracted from 99999 and 9999, so smaller values give larger strings. For example, 1200
     * points, time 95 and 40 moves give 0001200;99904;9959. Comparing two such strings character
     * by character ranks by points first, then by lower time, then by fewer moves. This holds only
     * while each value fits its width and time and moves are not negative.
     */
    private String puntos_a_cadena(int puntos, int tiempo, int movimientos)
    {
    	String s_puntos = String.format("%07d", puntos);
    	String s_tiempo = String.format("%05d", 99999 - tiempo);
    	String s_movimientos = String.format("%04d", 9999 - movimientos);
    	
    	return s_puntos + ";" + s_tiempo + ";" + s_movimientos;
    }
    
    /**
     * Reverses puntos_a_cadena by splitting on ';' and undoing the subtractions, so
     * 0001200;99904;9959 gives back 1200, 95 and 40. Expects the three-part format.
     */
    private HashMap<String, Integer> cadena_a_puntos(String cadena)
    {
    	HashMap<String, Integer> hm = new HashMap<String, Integer>();
    	
    	String[] elementos = cadena.split(";");
    	
    	hm.put(PUNTUACION_PUNTOS, Integer.parseInt(elementos[0]));
    	hm.put(PUNTUACION_TIEMPO, 99999 - Integer.parseInt(elementos[1]));
    	hm.put(PUNTUACION_MOVIMIENTOS, 9999 - Integer.parseInt(elementos[2]));

    	return hm;
    }
    
    //---inserta un record nuevo---
    public long insertar_record(int puntos, int tiempo, int movimientos, String nombre, int piezas, boolean numerico)
    {    	
    	String puntuacion = this.puntos_a_cadena(puntos, tiempo, movimientos);
    	
        ContentValues valores = new ContentValues();
        valores.put(CAMPO_NOMBRE, nombre);
        // Stored as 1 or 0; cursor_a_valores treats only 1 as true.
        valores.put(CAMPO_PUZLE_NUMERICO, numerico ? 1 : 0);
        valores.put(CAMPO_TAMANO_PUZLE, piezas);
        valores.put(CAMPO_PUNTUACION, puntuacion);
        
        // Returns the new row id, or -1 if SQLite reports a failure.
        return db.insert(DATABASE_TABLE, null, valores);
    }
    
    //---saca un record de la bd---
    public Valores_Record leer_un_record(long id) 
    {
    	// Stays null when no row has this id.
    	Valores_Record resultado = null;
    	
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                        CAMPO_ID, CAMPO_PUZLE_NUMERICO, CAMPO_TAMANO_PUZLE,
                        CAMPO_NOMBRE, CAMPO_PUNTUACION}, CAMPO_ID + "=" + id, null,
                        null, null, null, null);
        
        if (mCursor != null) 
        {
        	if(mCursor.getCount() > 0)
        	{
        		mCursor.moveToFirst();
                resultado = cursor_a_valores(mCursor);
        	}
        	mCursor.close();
        }
    
        return resultado;
    }
           
    //---saca los records de una categoria determinada, ordenados por puntos/tiempo/movimientos---
    public Valores_Record[] leer_records_categoria(boolean numerico, int piezas, int cuantos_leer) 
    {
    	Valores_Record[] resultados = null;
    	
        // Sorting the packed score text in descending order puts the best record first.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                        CAMPO_ID, CAMPO_PUZLE_NUMERICO, CAMPO_TAMANO_PUZLE,
                        CAMPO_NOMBRE, CAMPO_PUNTUACION}, 
                CAMPO_PUZLE_NUMERICO + "=" + String.valueOf(numerico ? 1 : 0) + " AND " + 
                CAMPO_TAMANO_PUZLE + "=" + String.valueOf(piezas),
                null, null, null, CAMPO_PUNTUACION + " DESC", null);
        
        if (mCursor != null) 
        {
        	if(mCursor.getCount() > 0)
        	{
        		// Sized to all matching rows even when fewer are read; the method returns null if
        		// the category is empty.
        		resultados = new Valores_Record[mCursor.getCount()];
        		
        		mCursor.moveToFirst();
        		
        		while(!mCursor.isAfterLast())
        		{
        			// Once cuantos_leer entries are filled, jumping to the last row makes the next
        			// moveToNext leave the cursor after the end, which ends the loop. With 5 rows
        			// and cuantos_leer 3, slots 0 to 2 are filled and slots 3 and 4 stay null. A
        			// cuantos_leer of 0 or less reads every row.
        			if(cuantos_leer > 0 && mCursor.getPosition() + 1 > cuantos_leer)
        			{
        				mCursor.moveToLast();
        			}
        			else
        			{
        				resultados[mCursor.getPosition()] = cursor_a_valores(mCursor);        				
        			}
        			mCursor.moveToNext();        			
        		}
        	}
        	mCursor.close();
        }
        
        return resultados;        
    }
    
    //---borra todos los records sobrantes para una categoria (todos menos los N mejores)---
    public void limpiar_records(boolean numerico, int piezas, int cuantos_conservar)
    {
    	// Passing 0 reads every row, best first, so the entries from index cuantos_conservar on
    	// are the worst ones. With 12 rows and 10 kept, the last two are deleted.
    	Valores_Record[] resultados = leer_records_categoria(numerico, piezas, 0);
    	    	
    	if(resultados != null && resultados.length > cuantos_conservar)
    	{
    		for(int r = cuantos_conservar; r < resultados.length; r++)
    		{
    			borrar_record(resultados[r].id);
    		}
    	}    	
    }
    
    //---comprueba si los puntos, tiempo y movimientos superan alguno de los N records de una categoria---
    public boolean comprobar_si_es_record(boolean numerico, int piezas, int puntos, int tiempo, int movimientos, int cuantos_top)
    {
    	boolean es_record = false;
    	
    	// Only the first cuantos_top slots are filled, and those are exactly the slots the loop
    	// below reads.
    	Valores_Record[] resultados = leer_records_categoria(numerico, piezas, cuantos_top);
    	
    	if(resultados != null)
    	{
    		// Se supone que los resultados vienen ordenados de mayor a menor "puntuacion"
    		// Porque asi es como devuelve leer_records_categoria()
        	if(resultados.length >= cuantos_top)
        	{
        		String puntuacion_o = this.puntos_a_cadena(puntos, tiempo, movimientos);
        		
        		// Only the top cuantos_top slots are filled; the rest of the array stays null.
        		for(int i = 0; i < cuantos_top; i++)
        		{
        			String puntuacion_r = this.puntos_a_cadena(resultados[i].puntos, resultados[i].tiempo, resultados[i].movimientos);
        			
    		    	// Both strings share the fixed format, so the text comparison follows the
    		    	// puntos_a_cadena ranking. A score equal to a stored one does not count, and
    		    	// the loop stops at the first stored entry it beats.
    		    	if(puntuacion_o.compareTo(puntuacion_r) > 0)
    		    	{
    		    		if(i <= cuantos_top)
    		    		{
    		    			es_record = true;
    		    		}
    		    		break;
    		    	}
        		}
        	}
        	else
        	{
        		// Fewer stored records than cuantos_top means a slot is free, so any score
        		// qualifies.
        		es_record = true;
        	}
    	}
    	else
    	{
    		// An empty category also accepts any score.
    		es_record = true;
    	}
    	
    	return es_record;
    }
    
    //---borra un record---
    private boolean borrar_record(long id) 
    {
        // True only if a row was actually deleted.
        return db.delete(DATABASE_TABLE, CAMPO_ID + "=" + id, null) > 0;
    }

    /**
     * Column indices follow the projection order used in both queries: id, numeric flag, size,
     * name, packed score.
     */
    private Valores_Record cursor_a_valores(Cursor mCursor)
    {
    	Valores_Record resultado = new Valores_Record();
    	
		resultado.id = mCursor.getLong(0);
		resultado.puzle_numerico = (mCursor.getInt(1) == 1);
		resultado.tamano_puzle = mCursor.getInt(2);
		resultado.nombre = mCursor.getString(3);
		
		HashMap<String, Integer> puntuacion = cadena_a_puntos(mCursor.getString(4));
		
		resultado.puntos = puntuacion.get(PUNTUACION_PUNTOS);
		resultado.tiempo = puntuacion.get(PUNTUACION_TIEMPO);
		resultado.movimientos = puntuacion.get(PUNTUACION_MOVIMIENTOS);
    	
    	return resultado;
    }
}
