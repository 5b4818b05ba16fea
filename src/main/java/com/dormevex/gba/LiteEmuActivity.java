/*
 * Lite variant of the GBA screen. It creates a LiteVersionHelper alongside the controls and, after
 * the base onCreate, asks it whether restrictions apply. If they do, it switches the layout into
 * restricted mode and shows a long toast. It also rebuilds the exit entry of the options menu.
 */
package com.dormevex.gba;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.emu.gba1x.R;

public class LiteEmuActivity extends GbaActivity {
    private LiteVersionHelper mVersionHelper = null;

    @Override
    protected void createControls() {
        super.createControls();
        // The helper exists only between createControls and destroyControls, so createControls
        // must have run before onCreate reaches the restriction check below.
        mVersionHelper = new LiteVersionHelper();
    }

    @Override
    protected void destroyControls() {
        super.destroyControls();
        mVersionHelper = null;
    }
    
    /* (non-Javadoc)
     * @see com.dormevex.common.EmuActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //need to restrict somethings here
        if (mVersionHelper.isRestrictionEnabled(this)) {
            mLayout.setRestrictionEnabled(true);
            Toast.makeText(this, getString(R.string.msg_main_lite_restriction), Toast.LENGTH_LONG).show();
        }
    }
    
    /* (non-Javadoc)
     * @see com.dormevex.common.EmuActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        // Removing and re-adding the item gives it group 0, order 0 and this title, whatever the
        // base menu set for the same id.
        menu.removeItem(R.id.menu_main_exit);
        menu.add(0, R.id.menu_main_exit, 0, R.string.menu_main_exit);
        return res;
    }
}
