/*
 * Wraps the app-private preferences file named "shared" and exposes boolean flags plus a string
 * that grows with each channel entry added. Each getter supplies its own default, and each setter
 * commits at once.
 */
package pl.belsanor.radio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareBase {
	
	/**
	 * It is public so that callers can split the stored channel string. Each entry is followed by
	 * this marker, so the string always ends with it.
	 */
	public final String SEPARATOR = "xOxOxOxOxOxOxOxOxOxOxOxOxOxOxOxOxOx";
	private final String FIRSTRUN = "FIRSRUN";
	private final String FIRSTRUNDEMO = "FIRSTRUNDEMO";
	private final String ARRAYCHANNEL = "ARRAYCHANNEL";
	@SuppressWarnings("unused")
	private final String ARRAYSIZE = "ARRAYSIZE";
	private final String ALARMSTARTED = "ALARMSTARTED";
	private final SharedPreferences sharedPreferences;
	
	public ShareBase(Context context) {		
		this.sharedPreferences = context.getSharedPreferences("shared",Context.MODE_PRIVATE);
	}
	
	public boolean getFIRSTRUN() {    	
    	// Reads true until false has been stored.
    	return this.sharedPreferences.getBoolean(FIRSTRUN, true);
    }
	
	public void setFIRSTRUN(boolean bol) {
		this.sharedPreferences.edit().putBoolean(FIRSTRUN, bol).commit();
	}
	
	public boolean getFIRSTRUNDEMO() {    	
    	return this.sharedPreferences.getBoolean(FIRSTRUNDEMO, true);
    }
	
	public void setFIRSTRUNDEMO(boolean bol) {
		this.sharedPreferences.edit().putBoolean(FIRSTRUNDEMO, bol).commit();
	}
	
	public String getARRAYCHANNEL() {    	
    	// Stays null until the first entry is added.
    	return this.sharedPreferences.getString(ARRAYCHANNEL, null);
    }
	
	public void addARRAYCHANNEL(String obj) {
		// Appends to whatever is stored. For example, adding "a" and then "b" stores "a",
		// SEPARATOR, "b", SEPARATOR.
		String s = this.getARRAYCHANNEL() == null ? "" : this.getARRAYCHANNEL();			
		s += obj + SEPARATOR;	
		this.sharedPreferences.edit().putString(ARRAYCHANNEL, s).commit();
	}
	
	public boolean getALARMSTARTED() {    	
    	// Reads false until it has been set.
    	return this.sharedPreferences.getBoolean(ALARMSTARTED, false);
    }
	
	public void setALARMSTARTED(boolean bol) {
		this.sharedPreferences.edit().putBoolean(ALARMSTARTED, bol).commit();
	}
	
}
