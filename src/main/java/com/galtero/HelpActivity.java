/*
 * Shows a downloaded help image for the issue id passed in the launching intent, with a close
 * button and a "don't show next time" checkbox backed by LocalPreferences. onCreate wires the
 * views, then starts a HelpDownloader with this activity as its listener. The downloader reports
 * back through onHelpDownloadComplete or onHelpDownloadFail, and both post their view work through
 * locHandler. onDestroy undoes what onCreate set up: it unregisters from the background executor,
 * detaches the listener and shuts the loader down.
 */
package com.galtero;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtero.db.LocalPreferences;
import com.galtero.downloader.HelpDownloader;
import com.galtero.origin.StatsCollector;
import com.jalrevo.theactuary.R;

public class HelpActivity extends ManagedActivity implements HelpDownloader.IOnHelpDownloadCompleteListener{
	
    public static final String EXTRA_REPORT = "thermostats_report";
	public static final String EXTRA_ISSUE_ID = "issue_id";
	private static final int LOADHELP_DIALOG_ID = 0x3801;
	
	private HelpDownloader loader;
	private ImageView helpImage;
	private ImageView closeImage;
	private CheckBox isDontShow;
	private Bitmap helpBm;
	private boolean reportEventFlag;
	
	private Handler locHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
        // The result is OK from the start, so closing by the button, the back key or a failed
        // download all report OK.
        setResult(Activity.RESULT_OK);

		GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);
		
		Bundle extras = getIntent().getExtras();
		// A missing issue id reads as 0.
		int issueId = extras.getInt(EXTRA_ISSUE_ID);
		reportEventFlag = extras.getBoolean(EXTRA_REPORT, false);
		
		helpImage = (ImageView)findViewById(R.id.help_image);
		closeImage = (ImageView)findViewById(R.id.help_close);
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// When isShowHelp is false for this issue, setShowHelp is called for it; when true, Config
		// is left alone.
		boolean showHelper = Config.getInstance().isShowHelp(issueId);
		if (!showHelper){
			Config.getInstance().setShowHelp(issueId);
		}
		
		isDontShow = (CheckBox)findViewById(R.id.help_show_check);
        // The checkbox is set from the stored value before the listener is attached, so this
        // initial set does not write back.
        isDontShow.setChecked(LocalPreferences.getInstance().getHelpDontNextShow());
		isDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				LocalPreferences.getInstance().putHelpDontNextShow(isChecked);
			}
		});
		
		loader = new HelpDownloader();
		loader.setIssueId(issueId);
		// The listener is added before start so a quick completion is not missed.
		loader.addListener(this);
		loader.start();
	}
	
	@Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		// The listener is removed before shutdown, detaching this activity before the loader
		// stops.
		loader.removeListener(this);
		loader.shutdown();
		super.onDestroy();
	}


	@Override
	public void onHelpDownloadComplete(String portraitBitmapFileName,
			String lanscapeBitmapFileName, Bitmap currentModeHelpBitmap) {
		final ProgressBar wait = (ProgressBar)findViewById(R.id.help_wait);
		// Kept in a field that the posted Runnable reads when it runs.
		helpBm = currentModeHelpBitmap;
		
		locHandler.post(new Runnable() {
			
			@Override
			public void run() {
				wait.setVisibility(View.GONE);
				helpImage.setVisibility(View.VISIBLE);
				helpImage.setImageBitmap(helpBm);
				// The view is reported only when the intent set EXTRA_REPORT to true, and only
				// after the image is shown.
				if (reportEventFlag){
					StatsCollector.getInstance().reportHelpView();
				}
			}
		});
		
	}

	@Override
	public void onHelpDownloadFail() {
		locHandler.post(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = super.onCreateDialog(id);
		// Only this id gets the non-cancelable spinner; other ids keep the superclass result.
		if(id == LOADHELP_DIALOG_ID){
            Resources res = getResources();
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(res.getText(R.string.msg_wait_help));
            progressDialog.setCancelable(false);
            ret = progressDialog;
		}
		return ret;
	}
}
