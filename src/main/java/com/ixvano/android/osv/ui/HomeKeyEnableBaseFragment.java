/*
 * Base for screens that report their resume and pause to the host activity and can show a dialog
 * image. The host must implement FragmentStateListener. That listener is captured on attach and
 * cleared on detach, so notifications sent while detached are dropped. setImg loads the image from
 * an ImageCache database opened on attach and falls back to a bundled drawable when no image is
 * stored.
 */
package com.ixvano.android.osv.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.controller.common.ImageCache;
import com.ixvano.android.osv.intro.ImageUtil;
import com.ixvano.android.osv.setting.Settings;

/**
 * The type Home key enable base fragment.
 */
public class HomeKeyEnableBaseFragment extends Fragment {

    /** ダイアログに表示する画像サイズの係数（横） */
    protected static final double IMAGE_SIZE_RATE_LAND = 0.5;

    /**
     * The Listener.
     */
    private FragmentStateListener listener = null;
    private ImageView mImageView = null;
    /**
     * The M cache.
     */
    private ImageCache mCache;
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting context does not implement
        // FragmentStateListener.
        listener = (FragmentStateListener) context;
        // A new cache is opened on each attach, and getImage closes it after its read.
        mCache = new ImageCache(context, ImageCache.DATABASE_NAME);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Notify resume.
     */
    protected void notifyResume() {
        // The popup time is stored on every resume, whether or not a listener is attached.
        Settings.getInstance().setPopupDateTime(System.currentTimeMillis());
        if(listener != null) {
            listener.notifyResume();
        }
    }

    /**
     * Notify pause.
     */
    protected void notifyPause() {
        if(listener != null) {
            listener.notifyPause();
        }
    }

    /**
     * Get bitmap
     * @return Bitmap
     */
    private Bitmap getImage(){
        LogMgr.enter("");
        byte[] image = null;
        try{
            // Any exception from the read is logged and then treated like an absent image.
            image = mCache.getImage(ImageCache.DEFAULT_ID);
        } catch (Exception e){
            LogMgr.error("", e);
        } finally {
            // Closed in finally so the cache is released even when the read throws.
            mCache.close();
        }
        Bitmap bitmap;
        if(image == null){
            // With no stored bytes the bundled default image is used; the cast below requires that
            // drawable to be a BitmapDrawable.
            Drawable drawable = getContext().getResources().getDrawable( R.drawable.osv_dialog_default_image, null);
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
            LogMgr.exit("can't get image from DB. use resource default image");
        } else {
            bitmap = ImageUtil.convertFromByteToBitmap(image);
            LogMgr.exit("");
        }

        return bitmap;
    }


    /**
     * Set image viewer
     * @param imageView ImageViewer
     */
    public void setImg(final ImageView imageView){
        LogMgr.enter("");
        LogMgr.debug("imageVeiw : " + imageView);
        mImageView = imageView;
        final Bitmap bitmap = getImage();
        // Made visible before the bitmap is set, so a view hidden in the layout appears once
        // setImg runs.
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageBitmap(bitmap);
        LogMgr.exit("view VISIBLE and set image.");
    }

    /**
     * The interface Fragment state listener.
     */
    public interface FragmentStateListener {
        /**
         * Notify resume.
         */
        public void notifyResume();

        /**
         * Notify pause.
         */
        public void notifyPause();
    }
}
