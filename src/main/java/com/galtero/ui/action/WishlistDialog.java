/*
 * Shows the wishlist items of an issue page in a list, with buttons to go back, close, or send the
 * list by e-mail. The window neither dims nor blocks what lies behind it, and the adapter's
 * checkWishlistDB runs before the adapter is attached to the list.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.adapter.WishlistAdapter;
import com.jalrevo.theactuary.R;

public class WishlistDialog extends Dialog
{
	private ListView lv;
	private Context context;
	private ImageView backButton, closeButton, emailButton;
	private WishlistAdapter adapter;
	private int issueId;
	private int pageId;
	private RolloverDialog.OnWishlistItemDeletedListener onDeletedListener;
	
	public WishlistDialog( Context context, int issueId, int pageId, RolloverDialog.OnWishlistItemDeletedListener onDeletedListener )
	{
		super( context );
		
		Window w = this.getWindow();
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it instead
		// of being taken by the dialog.
		w.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		w.addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
		
		this.context = context;
		this.issueId = issueId;
		this.pageId = pageId;
		this.onDeletedListener = onDeletedListener;

		init();
	}
	
	private void init()
	{
		// requestWindowFeature must come before setContentView; Android rejects it once content
		// has been added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.wishlist_dialog );

		lv = (ListView)findViewById( R.id.rollover_wishlist_list );

		adapter = new WishlistAdapter( context, issueId, pageId, onDeletedListener );
		adapter.checkWishlistDB();
		lv.setAdapter( adapter );
		
		backButton = (ImageView)findViewById( R.id.wishlist_back_button );
		backButton.setOnClickListener( backListener );
		
		closeButton = (ImageView)findViewById( R.id.wishlist_delete_button );
		closeButton.setOnClickListener( closeListener );
		
		emailButton = (ImageView)findViewById( R.id.wishlist_email_button );
		emailButton.setOnClickListener( emailListener );
	}

	/**
	 * Field initializers like this one run right after super(context), before the constructor body
	 * calls init(), so all three listeners exist when init attaches them.
	 */
	private View.OnClickListener backListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// cancel() also runs a cancel listener if one is set, then dismisses; the close button
			// only dismisses.
			WishlistDialog.this.cancel();
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			WishlistDialog.this.dismiss();
		}
	};

	// sends the list (title and price of each item) by e-mail
	private View.OnClickListener emailListener = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// Each item gives one line: a title "Scarf" with price "20" gives "Scarf - 20", and
			// without a price just "Scarf".
			StringBuilder text = new StringBuilder();
			for ( RolloverLink item : adapter.getRolloverList() )
			{
				text.append( item.getTitle() );
				if ( item.getPrice() != null )
				{
					text.append( " - " ).append( item.getPrice() );
				}
				text.append( '\n' );
			}
			Intent i = new Intent( Intent.ACTION_SEND );
			i.setType( "message/rfc822" );
			i.putExtra( Intent.EXTRA_SUBJECT, context.getString( R.string.wishlist_title ) );
			i.putExtra( Intent.EXTRA_TEXT, text.toString() );
			context.startActivity( Intent.createChooser( i, "Select email application." ) );
		}
	};
}
