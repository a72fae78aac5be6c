/*
 * Shows the wishlist for one issue as list rows, and lets the user remove rows. checkWishlistDB
 * reads the wishlisted rollover ids from the "wishlist" table, then loads those rollovers from the
 * separate rollover database into RolloverLink objects. getCount and getView work only from the
 * RolloverLink list, so nothing appears until checkWishlistDB has run. Each row gets a
 * RemoveButtonListener. It drops the item from both in-memory collections, deletes its rows from
 * "wishlist" and "wishlist_checkbox" in one transaction, hides the wishlist once it is empty and
 * tells the deletion callback.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.ManagedActivity;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBHelper;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.holder.WishlistItemHolder;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;

public class WishlistAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Holds the wishlisted rollover ids, keyed 0, 1, 2… in the order they were appended. Deletions
     * leave gaps in the keys, so a key is not a row position.
     */
    private SparseIntArray list;
    /**
     * Rows as shown. Their order comes from the rollover query, which has no ORDER BY, not from
     * the order of ids in list.
     */
    private ArrayList<RolloverLink> listItems;

    private Context context;

    private int issueId;
    private int pageId;

    private LruCache<String, BitmapDebugContainer> bitmapCache;
    private FileCache fileCache;

    /**
     * checkWishlistDB reads these columns by index 0–8, so any reordering here must be matched
     * there.
     */
    private static final String[] rolloverDBRequest = new String[] {"roll_imageURL",
                                                                    "roll_title",
                                                                    "roll_titleColor",
                                                                    "roll_description",
                                                                    "roll_descriptionColor",
                                                                    "roll_price",
                                                                    "roll_priceColor",
                                                                    "roll_id",
                                                                    "roll_page_id"};

    /**
     * Scratch buffer shared by every getView call on this adapter and handed to
     * BitmapHelper.loadFromFile.
     */
    private byte[] mTempImageBuf = new byte[16364];

    private RolloverDialog.OnWishlistItemDeletedListener deletionCallback;

    public WishlistAdapter(Context context,
                           int issueId,
                           int pageId,
                           RolloverDialog.OnWishlistItemDeletedListener deletionCallback) {
        super();

        this.list = new SparseIntArray();
        this.listItems = new ArrayList<RolloverLink>();

        this.context = context;

        this.deletionCallback = deletionCallback;

        this.inflater = LayoutInflater.from(context);

        this.issueId = issueId;
        this.pageId = pageId;

        bitmapCache = GalteRoApplication.getInstance().getBitmapCache();
        fileCache = GalteRoApplication.getInstance().getFileCacheInstance();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the rollover id at this index of list, not the RolloverLink from listItems.
        return list.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Returns true when the wishlist table has at least one row for issueId, even if no rollover
     * matches those ids. Entries are appended to list and listItems without clearing them first.
     */
    public boolean checkWishlistDB() {
        DBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper();
        SQLiteDatabase db = dbh.getReadableDB();
        SQLiteDatabase rollDb = dbh.getRolloverDB();

        Cursor qc = db.query("wishlist",
                             new String[] {"wrolloverid"},
                             "wiid="+issueId,
                             null,
                             null,
                             null,
                             null);

        boolean ret = qc.moveToFirst();
        if (ret) {
            do  {
                // The key is the current size, so ids read in order get keys 0, 1, 2.
                list.append(list.size(), qc.getInt(0));
            } while (qc.moveToNext());
            qc.close();

            // Builds the filter from the collected ids. For ids 4, 9, 12 it gives "roll_id=4 OR
            // roll_id=9 OR roll_id=12". This is reached only when list is non-empty, so
            // list.size()-1 is at least 0.
            StringBuilder where = new StringBuilder();
            for (int i=0; i<list.size()-1; i++) {
                where.append("roll_id="+list.valueAt(i)+" OR ");
            }
            where.append("roll_id="+list.valueAt(list.size()-1));

            qc = rollDb.query("rollovers",
                              rolloverDBRequest,
                              where.toString(),
                              null,
                              null,
                              null,
                              null);

            if (qc.moveToFirst()) {
                do {
                    // Column 8 is roll_page_id. The link carries this adapter's issue with the
                    // rollover's own page.
                    RolloverLink wishlistLink = new RolloverLink(issueId, qc.getInt(8));

                    wishlistLink.setImageUrl(qc.getString(0));
                    wishlistLink.setTitle(qc.getString(1));
                    wishlistLink.setTitleColor(qc.getInt(2));

                    wishlistLink.setRolloverDescription(qc.getString(3));
                    wishlistLink.setDescriptionColor(qc.getInt(4));

                    wishlistLink.setPrice(qc.getString(5));
                    wishlistLink.setPriceColor(qc.getInt(6));

                    wishlistLink.setRolloverId(qc.getInt(7));

                    listItems.add(wishlistLink);
                } while (qc.moveToNext());
            }
            qc.close();
        }

        return ret;
    }

    public ArrayList<RolloverLink> getRolloverList() {
        return listItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // With no items the method returns null instead of a row view.
        if (listItems.size() == 0) {
            view = null;
        }
        else {
            RolloverLink link = listItems.get(position);
            WishlistItemHolder holder;

            // A fresh row is inflated and its holder is stored as the tag. A recycled row reuses
            // the holder found in its tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.rollover_wishlist_item, parent, false);

                holder = new WishlistItemHolder(context, issueId);

                holder.setImage((ImageView)convertView.findViewById(R.id.wishlist_productimage));
                holder.setName((TextView)convertView.findViewById(R.id.wishlist_productname));
                holder.setDescription((TextView)convertView.findViewById(R.id.wishlist_productdescription));
                holder.setPrice((TextView)convertView.findViewById(R.id.wishlist_productprice));

                holder.setWishlistItemFrame((LinearLayout)convertView.findViewById(R.id.wishlist_item_main_holder));

                convertView.setTag(holder);
            }
            else {
                holder = (WishlistItemHolder)convertView.getTag();
            }

            // The listener is replaced on every bind, because a recycled row may now show a
            // different position.
            Button removeButton = (Button)convertView.findViewById(R.id.wishlist_swipe_button);
            removeButton.setOnClickListener(new RemoveButtonListener(position, deletionCallback));


            String linkImageUrl=link.getImageUrl();
            // The bitmap comes from the in-memory LruCache keyed by URL if it is there. Otherwise
            // it is decoded from the file cache and put into the LruCache for later rows.
            BitmapDebugContainer bmpCont = bitmapCache.get(linkImageUrl);
            Bitmap bitmap = null;

            if (bmpCont != null) {
                bitmap = bmpCont.getBitmap();
            }

            if (bitmap == null) {
                FileCache.CachedFileInfo cfi =
                    fileCache.checkFile(linkImageUrl);

                bitmap = BitmapHelper.loadFromFile(cfi.getFileName(), mTempImageBuf);
                bitmapCache.put(linkImageUrl, new BitmapDebugContainer(bitmap));
            }

            holder.getImage().setImageBitmap(bitmap);
            holder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            holder.getName().setText(link.getTitle());
            holder.getName().setTextColor(link.getTitleColor());

            String description = link.getRolloverDescription();
            // A null description leaves the description view's text and color untouched.
            if (description != null) {
                // The description may contain HTML markup, which is rendered as styled text.
                holder.getDescription().setText(android.text.Html.fromHtml(description));
                holder.getDescription().setTextColor(link.getDescriptionColor());
            }

            holder.getPrice().setText(link.getPrice());
            holder.getPrice().setTextColor(link.getPriceColor());

            view = convertView;
        }

        return view;
    }

    /**
     * Captures the row position at bind time. It stays valid because notifyDataSetChanged makes
     * getView rebind listeners after each removal.
     */
    public class RemoveButtonListener implements View.OnClickListener {
        private int position;
        private RolloverDialog.OnWishlistItemDeletedListener callback;

        public RemoveButtonListener(int pos,
                                    RolloverDialog.OnWishlistItemDeletedListener callback) {
            this.position = pos;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            // The id is read before the removal, because it is needed afterwards to find the list
            // entry and the database rows.
            int rolloverId = listItems.get(position).getRolloverId();

            listItems.remove(position);
            // list is searched by value and deleted by key, because its keys stop matching
            // positions after earlier deletions.
            int listIndex = list.indexOfValue(rolloverId);
            if (listIndex >= 0) {
                list.delete(list.keyAt(listIndex));
            }
            // Refreshes the rows, so items after the removed one move up a position and get new
            // listeners.
            notifyDataSetChanged();

            SQLiteDatabase db =
                GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
            // Both deletes commit together. setTransactionSuccessful must come before
            // endTransaction, or the deletes are rolled back.
            db.beginTransaction();

            db.delete("wishlist",
                      "wrolloverid="+rolloverId,
                      null);
            db.delete("wishlist_checkbox",
                      "w_checkbox_rid="+rolloverId,
                      null);
            db.setTransactionSuccessful();
            db.endTransaction();

            // The wishlist is hidden only when the context is a ManagedActivity. Other hosts get
            // no visibility change.
            if (list.size() == 0 &&
                context instanceof ManagedActivity) {
                ((ManagedActivity)context).setWishListVisibility(false);
            }

            // The callback is optional. The listener still performs the deletion when no callback
            // was supplied.
            if (callback != null) {
                callback.onWishlistItemDeleted(rolloverId);
            }
        }
    }

}
