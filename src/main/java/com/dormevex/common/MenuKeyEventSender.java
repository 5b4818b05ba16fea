package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Opens the options menu by sending a MENU key event, for when the view has no menu button. The
 * key has to be sent off the UI thread.
 */
public class MenuKeyEventSender extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        try {
            new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
        } catch (Exception e) {
        }
        return null;
    }
}
