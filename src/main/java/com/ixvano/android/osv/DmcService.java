/*
 * Service started after boot that only logs its start and keeps the app's process alive while
 * running.
 */
package com.ixvano.android.osv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvano.android.common.util.LogMgr;

/**
 * 起動完了後に開始されるサービス。アプリのプロセスを動かし続ける。
 */
public class DmcService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogMgr.debug("called.", startId);
        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
