/*
 * Base activity that registers itself with the application while alive and clears the
 * application's option-menu-open flag when the menu closes or the activity is destroyed.
 */
package com.galtero;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class ManagedActivity extends Activity
{
    /**
     * Captured when the activity object is constructed, before onCreate.
     */
    final GalteRoApplication appInstance = GalteRoApplication.getInstance();
    protected MenuItem wishlistItem;
    protected boolean wishlistVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInstance.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        appInstance.removeActivity(this);
        
        // Cleared here as well, so a destroyed activity cannot leave the flag set.
        GalteRoApplication.getInstance().setOptionMenuOpens(false);
        super.onDestroy();
    }
    
    /**
     * Does nothing here; subclasses may override it.
     */
    public void setWishListVisibility(boolean isVisible){
        
    }

    /**
     * Returns the number of rows in the wishlist table through a compiled COUNT(*) statement.
     */
    protected long checkWishlistPresence() {
        GalteRoApplication mainApp =
                GalteRoApplication.getInstance();
        SQLiteDatabase db = mainApp.getDatabaseHelper().getWritableDB();
        String sql = "SELECT COUNT(*) FROM wishlist";
        SQLiteStatement statement = db.compileStatement(sql);
        return statement.simpleQueryForLong();
    }
    
    @Override
    public void onOptionsMenuClosed (Menu menu){
        GalteRoApplication.getInstance().setOptionMenuOpens(false);
        super.onOptionsMenuClosed(menu);        
    }
    
    
    /**
     * Public wrapper that lets other code trigger invalidateOptionsMenu on this activity.
     */
    public void callInvalidateOptionsMenu(){
        invalidateOptionsMenu();
    }
    
    
}
