package com.velnetor.slidemytiles_lite;

import android.os.Bundle;

public class SlideMyTiles extends com.velnetor.slidemytiles_lib.SlideMyTiles {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Algunos datos que permite la configuración del programa son diferentes
    	// dependiendo de si se trata de la versión lite o de la PRO.
    	p_korea(false);
    	p_nom_package("com.velnetor.slidemytiles_lite");
    	p_smpnst(true);
    	
    	// Called last so the values set above are already in place when the base onCreate runs.
    	super.onCreate(savedInstanceState);
    }
}
