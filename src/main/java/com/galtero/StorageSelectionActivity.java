/*
 * Lets the user choose between SD card and internal storage, saves that choice and then opens the
 * next screen. onCreate links the two radio buttons so that checking one unchecks the other. The
 * continue button stores the choice through LocalPreferences, creates the cache and files
 * directories and starts the next activity. If a choice is already stored, the screen forwards at
 * once. Otherwise checkStorages measures free space, and a posted Runnable aligns the rows once
 * they have real widths. The activity registers with the application's background executor in
 * onCreate and unregisters in onDestroy.
 */
package com.galtero;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtero.db.LocalPreferences;
import com.jalrevo.theactuary.R;

import java.io.File;

public class StorageSelectionActivity extends ManagedActivity {

	private final static String TAG = "StorageSelectionActivity"; 
	
	/**
	 * Field width 5 with two decimals, so 98.5 is shown as "98.50 Mb free"; larger values simply
	 * widen the field.
	 */
	private final static String storageReport = "%5.2f Mb free";
	private boolean isSDCardAvailable;
	private float internalStorageSize;
	private float SDStorageSize;
	private RadioButton sdCardSelection;
	private RadioButton intlSelection;
	private TextView sdCardSize;
	private TextView intlSize;
	private Button continueButton;
	private RelativeLayout sdCardLayout;
	private RelativeLayout intlStorageLayout;
	private LinearLayout storageSelectionLayout;
	/**
	 * Taken from an integer resource: any non-zero value sends the user to NewIssueGalleryActivity
	 * instead of MagazineActivity.
	 */
	private boolean mUseNewAndroidLook;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stsel);
		final GalteRoApplication app = GalteRoApplication.getInstance();
		ImageView bgImage = (ImageView)findViewById(R.id.main_bg);
		mUseNewAndroidLook = (getResources().getInteger(R.integer.useNewAndroidLook) != 0);
		app.getBackgroundExecutor().registerBackgroundTaskConsumer(this);

		bgImage.setImageBitmap(app.getMainBackgroundBitmap());

		sdCardSelection = (RadioButton)findViewById(R.id.sdCardRadioButton);
		// These two listeners keep the buttons exclusive: checking one clears the other, and
		// unchecking does nothing.
		sdCardSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) 
					intlSelection.setChecked(false);
			}
		});
		intlSelection = (RadioButton)findViewById(R.id.intlStorageRadioButton);
		intlSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) 
					sdCardSelection.setChecked(false);
			}
		});
		sdCardSize = (TextView)findViewById(R.id.SDStorageSize);
		intlSize = (TextView)findViewById(R.id.intlStorageSize);
		continueButton = (Button)findViewById(R.id.storageSelectionContinue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean useInternalStorage = intlSelection.isChecked();
				LocalPreferences pfs = LocalPreferences.getInstance();
				// The stored flag is true for the SD card, which is the inverse of the internal
				// button, so if neither button is checked it still stores true.
				pfs.putStorageUseData(!useInternalStorage);
				app.createCacheAndFilesDirectories();
				Intent intent = new Intent(StorageSelectionActivity.this
						,(mUseNewAndroidLook)?NewIssueGalleryActivity.class:MagazineActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		LocalPreferences pfs = LocalPreferences.getInstance();
		// A choice made on an earlier run skips the whole selection UI.
		if(pfs.isStorageSelected()) {
			startMagazineActivity();
		} else {
			checkStorages();
			sdCardLayout = (RelativeLayout)findViewById(R.id.SDCardSelectionLayout);
			intlStorageLayout = (RelativeLayout)findViewById(R.id.InternalMemorySelectionLayout);
			storageSelectionLayout = (LinearLayout) findViewById(R.id.storageSelectionLayout);
			
			// Posted so that run() executes after layout, when getWidth returns measured values
			// rather than zero.
			storageSelectionLayout.post(new StorageSelectionLayoutResize());
		}
	}
	@Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		super.onDestroy();
	}
	
	private void startMagazineActivity() {
		Intent intent = new Intent(StorageSelectionActivity.this, (mUseNewAndroidLook)?NewIssueGalleryActivity.class:MagazineActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Free space in MiB is available blocks times block size divided by 1048576; for example,
	 * 25600 blocks of 4096 bytes give 100.00. With no mounted card the choice is forced to
	 * internal storage and the screen forwards without asking.
	 */
	private void checkStorages() {
		isSDCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isSDCardAvailable) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// The product is taken in long before the float division, so it cannot overflow int on
			// large cards.
			SDStorageSize = availableBlocks * blockSize/ 1048576F;
		}
		StatFs stat = new StatFs(getFilesDir().getAbsolutePath());
		// The cast to float comes first, so the multiplication is done in float rather than int.
		internalStorageSize = (float) stat.getAvailableBlocks()* stat.getBlockSize()/ 1048576F;
		
		if(!isSDCardAvailable) {
			LocalPreferences.getInstance().putStorageUseData(false);
			startMagazineActivity();
		} else {
			sdCardSize.setText(String.format(storageReport, SDStorageSize));
			intlSize.setText(String.format(storageReport, internalStorageSize));
		}
	}

	/**
	 * Gives both rows the same side margins. Each row's spare width (container minus radio button
	 * minus size label) is split in three, and the smaller third becomes the buttons' left margin
	 * and the labels' right margin. For example, 600 - 200 - 150 gives 83. If either row has no
	 * spare room, the margins stay as laid out, but the text colour is still applied.
	 */
	private class StorageSelectionLayoutResize implements Runnable {
		
		public void run() {
			int mWidth = storageSelectionLayout.getWidth();
			int bWidth1 = sdCardSelection.getWidth();
			int bWidth2 = intlSelection.getWidth();
			int tWidth1 = sdCardSize.getWidth();
			int tWidth2 = intlSize.getWidth();
			
			int x1 = (mWidth-bWidth1-tWidth1)/3;
			int x2 = (mWidth-bWidth2-tWidth2)/3;
			if(x1 > 0 && x2 > 0) {
				int x = Math.min(x1, x2);
				RelativeLayout.LayoutParams pl1 = (RelativeLayout.LayoutParams)sdCardSelection.getLayoutParams();
				RelativeLayout.LayoutParams pl2 = (RelativeLayout.LayoutParams)intlSelection.getLayoutParams();
				RelativeLayout.LayoutParams pr1 = (RelativeLayout.LayoutParams)sdCardSize.getLayoutParams();
				RelativeLayout.LayoutParams pr2 = (RelativeLayout.LayoutParams)intlSize.getLayoutParams();
				pr2.rightMargin = pr1.rightMargin = pl2.leftMargin = pl1.leftMargin = x;
				sdCardSelection.setLayoutParams(pl1);
				intlSelection.setLayoutParams(pl2);
				sdCardSize.setLayoutParams(pr1);
				intlSize.setLayoutParams(pr2);
				storageSelectionLayout.invalidate();
			}
			int defaultTextColor = getResources().getColor(R.color.storageselltextcollor);
			sdCardSelection.setTextColor(defaultTextColor);
			intlSelection.setTextColor(defaultTextColor);
		}
		
	}
	
}
