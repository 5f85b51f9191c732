/*
 * Lets the user choose once between the external card and internal storage for app data, then
 * hands off to MagazineActivity. onCreate makes the two radio buttons behave as an exclusive pair
 * and wires Continue. If LocalPreferences already holds a choice, it leaves at once. Otherwise
 * checkStorages measures free space: with no mounted card it saves internal storage and leaves,
 * and with a card it shows both figures for the user to pick from.
 */
package com.galtero;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;

import java.io.File;

public class StorageSelectionActivity extends ManagedActivity {
	
	/**
	 * Width 5 with two decimals, so 1536.0 prints as "1536.00 Mb free".
	 */
	private static final String storageReport = "%5.2f Mb free";
	private TextView sdCardSize;
	private TextView intlSize;
	/**
	 * Free megabytes on the card; only set when the card is mounted.
	 */
	private float SDStorageSize;
	private float internalStorageSize;
	private RadioButton sdCardSelection;
	private RadioButton intlSelection;
	private Button continueButton;
	private boolean isSDCardAvailable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.stsel);
	    
	    this.sdCardSelection = (RadioButton)this.findViewById(R.id.sdCardRadioButton);
	    // Each listener clears the other button only when its own becomes checked, so at most one
	    // of the pair stays checked.
	    this.sdCardSelection.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					StorageSelectionActivity.this.intlSelection.setChecked(false);
				}
			}
		});
	    
	    this.intlSelection = (RadioButton)this.findViewById(R.id.intlStorageRadioButton);
	    this.intlSelection.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					StorageSelectionActivity.this.sdCardSelection.setChecked(false);
				}
			}
		});
	    
	    this.sdCardSize = (TextView)this.findViewById(R.id.SDStorageSize);
	    this.intlSize = (TextView)this.findViewById(R.id.intlStorageSize);
	    
	    this.continueButton = (Button)this.findViewById(R.id.storageSelectionContinue);
	    this.continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored flag is true for the card. If neither button is checked,
				// useInternalStorage is false and the card is saved.
				boolean useInternalStorage = StorageSelectionActivity.this.intlSelection.isChecked();
				LocalPreferences pfs = LocalPreferences.getInstance();
				pfs.putStorageUseData(!useInternalStorage);
				GalteRoApplication.getInstance().createCacheAndFilesDirectories();
				Intent i = new Intent(StorageSelectionActivity.this, MagazineActivity.class);
		        StorageSelectionActivity.this.startActivity(i);
		        StorageSelectionActivity.this.finish();
			}
		});
	    
	    LocalPreferences pfs = LocalPreferences.getInstance();
	    // A choice saved on an earlier launch skips this screen entirely.
	    if (pfs.isStorageSelected()) {
	    	this.startMagazineActivity();
	    } else {
	    	this.checkStorages();
	    }
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	private void startMagazineActivity() {
		Intent i = new Intent(this, MagazineActivity.class);
        this.startActivity(i);
        this.finish();
	}

	private void checkStorages() {
		this.isSDCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (this.isSDCardAvailable) {
		    File path = Environment.getExternalStorageDirectory();
		    StatFs checkFileSystem = new StatFs(path.getAbsolutePath());
			// Float maths keeps the int block count times block size from overflowing past 2 GB;
			// e.g. 25600 blocks × 4096 bytes / 1048576 = 100.00 Mb.
			this.SDStorageSize = (float)checkFileSystem.getAvailableBlocks() * (float)checkFileSystem.getBlockSize() / (float)(1024*1024);
		}
		// Internal space is measured on every path, even when it is not shown.
		StatFs checkFileSystem = new StatFs(this.getFilesDir().getAbsolutePath());
		this.internalStorageSize = (float)checkFileSystem.getAvailableBlocks() * (float)checkFileSystem.getBlockSize() / (float)(1024*1024);
		
		// With no card there is nothing to choose, so internal storage (false) is saved and the
		// screen is skipped.
		if (!this.isSDCardAvailable) {
			LocalPreferences.getInstance().putStorageUseData(false);
			this.startMagazineActivity();
		} else {
		    this.sdCardSize.setText(String.format(storageReport, this.SDStorageSize));
		    this.intlSize.setText(String.format(storageReport, this.internalStorageSize));
		}
	}
	
}
