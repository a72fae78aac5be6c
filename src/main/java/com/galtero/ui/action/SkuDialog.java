/*
 * Shows a non-dimming, non-modal dialog listing a rollover link's SKU entries. Picking one makes
 * the parent RolloverDialog switch its image data and then cancels this dialog. The constructor
 * sets the window flags and then builds the view in init, where requestWindowFeature must run
 * before setContentView. The back button cancels the dialog and the close button dismisses it.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.adapter.SkuAdapter;
import com.jalrevo.theactuary.R;

public class SkuDialog extends Dialog
{
	private static final String LOG_TAG = "WishlistDialog";
	private ListView lv;
	private Context context;
	private ImageView backButton, closeButton;
	private RolloverLink rollover;
	private RolloverDialog parentDialog;
	
	public SkuDialog( Context context, RolloverLink rollover, RolloverDialog dialog )
	{
		super( context );
		
		Window w = this.getWindow();
		w.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
		// Clearing FLAG_DIM_BEHIND leaves those windows undimmed.
		w.addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
		
		this.context = context;
		this.rollover = rollover;
		
		parentDialog = dialog;

		init();
	}
	
	private void init()
	{
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.skuwishlistdialog );

		lv = (ListView)findViewById( R.id.skuadditionallist );

		SkuAdapter adapter = new SkuAdapter( context, rollover );
		lv.setAdapter( adapter );
		
		lv.setOnItemClickListener( itemClickListener );
		
		backButton = (ImageView)findViewById( R.id.skubackbutton	);
		backButton.setOnClickListener( backListener );
		
		closeButton = (ImageView)findViewById( R.id.skudeletebutton );
		closeButton.setOnClickListener( closeListener	);
	}

	private View.OnClickListener backListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// cancel, unlike dismiss, also notifies any cancel listener before closing.
			SkuDialog.this.cancel();
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			SkuDialog.this.dismiss();
		}
	};

	private AdapterView.OnItemClickListener	itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick( AdapterView< ? > parent, View view,
				int position, long id )
		{
			// The adapter position is zero-based but the parent receives a one-based index, so the
			// first row (position 0) sends 1.
			parentDialog.changeImageDataForSku( position + 1 );
			
			SkuDialog.this.cancel();			
		}
	};
};
