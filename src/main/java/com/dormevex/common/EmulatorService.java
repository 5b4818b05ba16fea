/*
 * Opens and closes the ROM in the engine together with starting and stopping this service, whose
 * only job is an ongoing notification naming the running ROM. openROM starts the service only
 * after the engine succeeds. Each start command reposts the notification under one id, and
 * destroying the service removes it. createNotificationChannel must run before posting on Android
 * 8 and later, where a channel is required.
 */
package com.dormevex.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dormevex.engine.GbaEngine;
import com.emu.gba1x.R;

/**
 * Runs while a ROM is open and shows it as an ongoing notification.
 */
public class EmulatorService extends Service {
    /**
     * Broadcast after the auto state is written.
     */
    public static final String ACTION_SYNC = "com.dormevex.common.ACTION_SYNC";
    private static final String CHANNEL_ID = "emulator";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Returns false, without starting the service, when the engine cannot open the ROM.
     */
    public static boolean openROM(Context context, String path, String saveDir) {
        if (!GbaEngine.openROM(path, saveDir)) {
            return false;
        }
        context.startService(new Intent(context, EmulatorService.class));
        return true;
    }

    public static void closeROM(Context context) {
        // The engine is closed first; stopping the service then runs onDestroy, which cancels the
        // notification.
        GbaEngine.closeROM();
        context.stopService(new Intent(context, EmulatorService.class));
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions the builder's channel id is ignored,
        // so nothing needs creating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.emucore_notification_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.emucore_notification_playing, GbaEngine.getROMName()))
                .setOngoing(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        // After the system kills it the service is not restarted; the notification is rebuilt only
        // on an explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
