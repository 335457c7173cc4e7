/*
 * Stand-in for the device's update_engine daemon. bind answers the current status; applyPayload
 * returns at once and then, on its own thread, checks the payload against the hash and size it was
 * given, reports progress (DOWNLOADING ... FINALIZING), UPDATED_NEED_REBOOT and completion.
 * cancel ends a running update with 48 (user canceled). boot() is the device restarting into the
 * written slot. holdAt keeps the next update at a download progress until release.
 */
package com.ixvano.android.stubs;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.RemoteException;
import android.os.UpdateEngine;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

public class UpdateEngineStub extends IUpdateEngine.Default {
    private static final int USER_CANCELED = 48;
    private static final UpdateEngineStub INSTANCE = new UpdateEngineStub();

    private final List<IUpdateEngineCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile int status = UpdateEngine.UpdateStatusConstants.IDLE;
    private volatile Thread worker;
    private volatile boolean canceled;
    private volatile File written;
    private volatile float holdAt = -1;
    private volatile CountDownLatch hold;

    public static UpdateEngineStub getInstance() {
        return INSTANCE;
    }

    /** The next update stops after reporting this download progress, until release. */
    public void holdAt(float percent) {
        holdAt = percent;
    }

    public boolean isHeld() {
        CountDownLatch latch = hold;
        return latch != null && latch.getCount() > 0;
    }

    public void release() {
        holdAt = -1;
        CountDownLatch latch = hold;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** The app's process died: its callbacks go with it, as a binder death drops them. */
    public void processDied() {
        callbacks.clear();
    }

    public boolean isBusy() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    /** The device restarts: the written slot becomes the running one. Returns its post-build, or null. */
    public String boot() throws Exception {
        File slot = written;
        written = null;
        status = UpdateEngine.UpdateStatusConstants.IDLE;
        if (slot == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(slot)) {
            for (String line : new String(zip.getInputStream(zip.getEntry("META-INF/com/android/metadata"))
                    .readAllBytes()).split("\n")) {
                if (line.startsWith("post-build=")) {
                    return line.substring("post-build=".length());
                }
            }
        }
        return null;
    }

    @Override
    public boolean bind(IUpdateEngineCallback callback) throws RemoteException {
        callbacks.add(callback);
        // Progress is given as 0 when idle and 1 otherwise, not the engine's actual progress,
        // whereas update_engine reports its current progress on bind.
        callback.onStatusUpdate(status, status == UpdateEngine.UpdateStatusConstants.IDLE ? 0f : 1f);
        return true;
    }

    @Override
    public boolean unbind(IUpdateEngineCallback callback) {
        return callbacks.remove(callback);
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public synchronized void applyPayload(String url, long offset, long size, String[] headers) {
        // A second request while one runs is ignored without error, whereas update_engine refuses
        // it with an error that reaches the caller as a ServiceSpecificException.
        if (isBusy()) {
            return;
        }
        canceled = false;
        worker = new Thread(() -> apply(url, offset, size, headers), "update_engine");
        worker.start();
    }

    private void apply(String url, long offset, long size, String[] headers) {
        try {
            // Only file: URLs can be read; any other scheme fails here and ends as
            // DOWNLOAD_TRANSFER_ERROR, whereas update_engine also downloads over HTTP and HTTPS.
            File file = new File(URI.create(url));
            String fileHash = null;
            long fileSize = -1;
            for (String header : headers) {
                if (header.startsWith("FILE_HASH=")) {
                    fileHash = header.substring("FILE_HASH=".length());
                } else if (header.startsWith("FILE_SIZE=")) {
                    fileSize = Long.parseLong(header.substring("FILE_SIZE=".length()));
                }
            }
            byte[] payload = new byte[(int) size];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(offset);
                in.readFully(payload);
            }
            for (int step = 0; step <= 4; step++) {
                report(UpdateEngine.UpdateStatusConstants.DOWNLOADING, step / 4f);
                if (canceled) {
                    complete(UpdateEngine.UpdateStatusConstants.IDLE, USER_CANCELED);
                    return;
                }
            }
            report(UpdateEngine.UpdateStatusConstants.VERIFYING, 1f);
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload));
            // A size that differs from FILE_SIZE is also reported as PAYLOAD_HASH_MISMATCH_ERROR
            // here, where update_engine has PAYLOAD_SIZE_MISMATCH_ERROR for it.
            if (fileSize != size || !hash.equals(fileHash)) {
                complete(UpdateEngine.UpdateStatusConstants.IDLE,
                        UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR);
                return;
            }
            report(UpdateEngine.UpdateStatusConstants.FINALIZING, 0.5f);
            report(UpdateEngine.UpdateStatusConstants.FINALIZING, 1f);
            written = file;
            report(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
            complete(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, UpdateEngine.ErrorCodeConstants.SUCCESS);
        } catch (Exception e) {
            complete(UpdateEngine.UpdateStatusConstants.IDLE, UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
        }
    }

    private void report(int newStatus, float percent) throws Exception {
        status = newStatus;
        for (IUpdateEngineCallback callback : callbacks) {
            callback.onStatusUpdate(newStatus, percent);
        }
        Thread.sleep(20);
        if (newStatus == UpdateEngine.UpdateStatusConstants.DOWNLOADING && percent == holdAt) {
            hold = new CountDownLatch(1);
            holdAt = -1;
            hold.await();
        }
    }

    private void complete(int newStatus, int errorCode) {
        status = newStatus;
        for (IUpdateEngineCallback callback : callbacks) {
            try {
                callback.onPayloadApplicationComplete(errorCode);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }
}
