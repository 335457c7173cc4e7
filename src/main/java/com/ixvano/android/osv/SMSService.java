/*
 * Receives a pushed message through an intent carrying "header" and "data" byte arrays, joins them
 * header first, puts three fixed bytes in front and, after a one-second delay, hands the result to
 * EventManager.onWapPushReceived on the UI thread. A wake lock of 20 seconds is taken first,
 * before the extras are checked. Every path returns START_NOT_STICKY, including the early exits
 * for a bad intent or missing extras.
 */
package com.ixvano.android.osv;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.UiThreadHandler;
import com.ixvano.android.osv.controller.EventManager;

import java.util.Arrays;

/**
 * WAP Push Receive Service.
 */
public class SMSService extends Service {

    /**
     * Returns null, so clients cannot bind to this service; it only works when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // A null intent makes toUri throw NullPointerException, a RuntimeException, so the catch
        // turns a null or broken intent into an early exit.
        try {
            /* Invoke Intent For checking null */
            intent.toUri(0);
        } catch (RuntimeException ex) {
            // Exception Handling for Illegal Intent
            LogMgr.warn("Illegal Intent Received");
            return Service.START_NOT_STICKY;
        }
        LogMgr.debug("called.", flag, startId);

        // The 20 000 ms lock outlasts the 1000 ms delay before the message is delivered.
        DmcController.getInstance().getUtils().acquirePrepareWakeLock(20 * 1000L);

        final byte[] wapPushMsg;
        byte[] prefix;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            prefix = bundle.getByteArray("header");
            wapPushMsg = bundle.getByteArray("data");
        } else {
            LogMgr.error("SMSService.onStart:Exception in intent.getExtras().getByteArray");
            return Service.START_NOT_STICKY;
        }

        if (prefix == null || wapPushMsg == null) {
            LogMgr.error("SMS was started with null parameters "
                    + "header:" + Arrays.toString(prefix)
                    + " data:" + Arrays.toString(wapPushMsg)
                    + " exiting");
            return Service.START_NOT_STICKY;
        }

        // Header bytes go first and data bytes follow. For example, a 2-byte header and 5-byte
        // data give 7 bytes: header at 0..1, data at 2..6.
        byte[] mergedPduBin = new byte[prefix.length + wapPushMsg.length];
        System.arraycopy(prefix, 0, mergedPduBin, 0, prefix.length);
        System.arraycopy(wapPushMsg, 0, mergedPduBin, prefix.length, wapPushMsg.length);

        byte[] wspHeaderPrefix = {
                0, 0x06, 0x05
        };
        // The result is three bytes longer than the merged array, so 7 merged bytes become 10,
        // with the merged bytes starting at index 3.
        final byte[] wapPushMsgWithPrefix = new byte[mergedPduBin.length + wspHeaderPrefix.length];
        System.arraycopy(wspHeaderPrefix, 0, wapPushMsgWithPrefix,
                0, wspHeaderPrefix.length);
        System.arraycopy(mergedPduBin, 0, wapPushMsgWithPrefix,
                wspHeaderPrefix.length, mergedPduBin.length);

        final long WAIT_TIME = 1000L;
        LogMgr.info("Wait for " + WAIT_TIME + "ms>");

        // The array is final so the anonymous Runnable can capture it. The method returns without
        // waiting for this delayed call.
        UiThreadHandler.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                EventManager.getInstance()
                    .onWapPushReceived(wapPushMsgWithPrefix);
            }
        }, WAIT_TIME);

        return Service.START_NOT_STICKY;
    }
}
