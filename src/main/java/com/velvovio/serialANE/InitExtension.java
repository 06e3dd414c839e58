/*
 * Entry point of an AIR native extension: every createContext call returns a new SerialController,
 * whatever context type is requested.
 */
package com.velvovio.serialANE;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class InitExtension implements FREExtension
{
	final static String TAG = "VelvoVioANE";

	@Override 
	public void initialize()
	{

	}

	@Override 
	public FREContext createContext(String contextType)
	{
		Log.d(TAG, "InitExtension.createContext() called..");
		
		return new SerialController();
	}

	@Override 
	public void dispose()
	{

	}
}
