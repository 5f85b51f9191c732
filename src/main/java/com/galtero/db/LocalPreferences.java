/*
 * Wraps one private SharedPreferences file per magazine in a process-wide singleton that stores
 * flags for scheduled offline downloads, the device performance test, the storage location choice,
 * gallery reporting and help display. getInstance creates the object lazily. init must run before
 * any getter or setter, because it creates the preferences handle and the single editor that every
 * setter reuses. Each setter commits at once, and the two download getters consume their value by
 * removing it after reading.
 */
package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.calretra.calretra.R;

/**
 * Keeps in application private storage some information.
 */
public class LocalPreferences {
	
	/**
	 * The id of issue scheduled for offline downloading
	 */
	public final static String	DOWNLOAD_ISSUE_ID			= "downloadIssueId";
	/**
	 * Flag designed to notify if offline downloading scheduled should include
	 * media.
	 */
	public final static String	DOWNLOAD_ISSUE_WITH_MEDIA	= "downloadWithMedia";
	/**
	 * Key present once the performance test of the user device has been
	 * executed.
	 */
	public final static String	PERFORMANCE_TEST_EXECUTED	= "performanceMeasured";
	/**
	 * Key stored together with PERFORMANCE_TEST_EXECUTED that tells whether
	 * PDF rendering is allowed on this device
	 */
	public final static String	PDF_RENDERING_CAPABLE		= "pdfRenderingAllowed";
	/**
	 * Key-value pair used to notify that storage from application should be
	 * fetched from SD-card (not embedded memory)
	 */
	public final static String	STORAGE_ON_SD				= "storageLocation";
	/**
	 * Key-Value pair designed to notify application that user has selected the
	 * storage location for savings application resources.
	 */
	public final static String	STORAGE_SELECTED			= "storageSelected";
	
	/**
	 * Key-Value pair designed to notify application that the metric 13 has been
	 * reported
	 */
	public final static String	GALLERYOPENEDFROMISSUELIST	= "metric13reporton";
	
	/**
	 * Stored as true when the user asked not to see help again; it is read with a default of
	 * false.
	 */
	public final static String	HELP_IS_VIEW				= "DontShowHelp";
	
	/**
	 * Key used to make unique name for preferences inside this application
	 */
	public final static String	PREFEX_NAME					= "BlueToadPub_";
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LocalPreferences	instance;
	
	private SharedPreferences	prefs;
	/**
	 * One editor obtained in init and shared by all setters; each setter ends with commit, which
	 * writes synchronously.
	 */
	private SharedPreferences.Editor	editor;
	
	private LocalPreferences() {
		
		;
	}
	
	public static LocalPreferences getInstance() {
		
		if (instance == null)
			instance = new LocalPreferences();
		
		return instance;
	}
	
	/**
	 * Must be called before any other call
	 * 
	 * @param ctx
	 */
	public void init(Context ctx) {
		
		String magId = ctx.getString(R.string.magazine_id);
		
		// The file name joins PREFEX_NAME with the magazine_id string resource, so each magazine
		// build keeps separate values.
		prefs = ctx.getSharedPreferences(PREFEX_NAME + magId, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public void putHelpDontNextShow (boolean nextDontShow) {
		
		editor.putBoolean(HELP_IS_VIEW, nextDontShow);
		editor.commit();
	}
	
	public boolean getHelpDontNextShow () {
		
		return prefs.getBoolean(HELP_IS_VIEW, false);
	}
	
	public void putDownloadIssueData(int issueId, boolean downloadWithMedia) {
		
		editor.putBoolean(DOWNLOAD_ISSUE_WITH_MEDIA, downloadWithMedia);
		editor.putInt(DOWNLOAD_ISSUE_ID, issueId);
		editor.commit();
	}
	
	/**
	 * Retrieve issueId from LocalPreferences and remove it from internal storage
	 * 
	 * @return issueId
	 */
	public int getDownloadIssueId() {
		
		// Read-once: after putDownloadIssueData(7, true), the first call returns 7 and removes the
		// key, and a second call returns -1 until a new put.
		int rt = -1;
		
		if (prefs.contains(DOWNLOAD_ISSUE_ID)) {
			
			rt = prefs.getInt(DOWNLOAD_ISSUE_ID, -1);
			
			editor.remove(DOWNLOAD_ISSUE_ID);
			editor.commit();
		}
		
		return rt;
	}
	
	/**
	 * Retrieve include-media property from LocalPreferences and delete it from
	 * internal storage.
	 * 
	 * @return flag includeMedia
	 */
	public boolean getDownloadIssueWithMedia() {
		
		// Consumes the flag the same way as getDownloadIssueId; an absent key yields false.
		boolean rt = false;
		
		if (prefs.contains(DOWNLOAD_ISSUE_WITH_MEDIA)) {
			
			rt = prefs.getBoolean(DOWNLOAD_ISSUE_WITH_MEDIA, false);
			
			editor.remove(DOWNLOAD_ISSUE_WITH_MEDIA);
			editor.commit();
		}
		
		return rt;
	}
	
	public boolean isPerformanceTestExecuted() {
		
		boolean ret = false;
		
		// Only the key's presence counts; this class only ever writes it as true.
		if (prefs.contains(PERFORMANCE_TEST_EXECUTED)) {
			ret = true;
		}
		
		return ret;
	}
	
	public void putPerformanceTestExecuted(boolean isPdfCapable) {
		
		editor.putBoolean(PERFORMANCE_TEST_EXECUTED, true);
		editor.putBoolean(PDF_RENDERING_CAPABLE, isPdfCapable);
		editor.commit();
	}
	
	public boolean isPdfRenderingAllowed() {
		
		boolean ret = false;
		
		// Before putPerformanceTestExecuted has run, this reports false.
		if (prefs.contains(PDF_RENDERING_CAPABLE)) {
			ret = prefs.getBoolean(PDF_RENDERING_CAPABLE, false);
		}
		
		return ret;
	}
	
	public void putStorageUseData(boolean selectedStorageOnSDCard) {
		
		editor.putBoolean(LocalPreferences.STORAGE_SELECTED, true);
		editor.putBoolean(LocalPreferences.STORAGE_ON_SD, selectedStorageOnSDCard);
		editor.commit();
	}
	
	public boolean isStorageSelected() {
		
		return prefs.getBoolean(LocalPreferences.STORAGE_SELECTED, false);
	}
	
	public boolean isSDCardUsed() {
		
		// Defaults to true when no choice was stored; isStorageSelected tells a real SD-card
		// choice apart from this default.
		return prefs.getBoolean(LocalPreferences.STORAGE_ON_SD, true);
	}

    public void setGalleryOpenFromIssueList(boolean value) {
		
		editor.putBoolean(LocalPreferences.GALLERYOPENEDFROMISSUELIST, value);
		editor.commit();
	}
	
	public boolean isGalleryOpenFromIssueList() {
		
		return prefs.getBoolean(LocalPreferences.GALLERYOPENEDFROMISSUELIST, false);
	}
	
}
