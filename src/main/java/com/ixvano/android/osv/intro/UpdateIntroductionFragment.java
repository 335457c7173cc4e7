/*
 * Shows a swipeable pager of introduction pages with previous, next, skip and finish buttons. The
 * first page is always built locally from a string and a drawable resource. The rest come from the
 * introduction cache file named by DATABASE_BK_NAME, so the list holds at least one entry. The
 * list is loaded once in onCreateView and shared by the pager adapter, the button logic and the
 * skip action, and each scroll callback recomputes which buttons show from the page position and
 * the list size.
 */
package com.ixvano.android.osv.intro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新とイントロを見せるクラス
 */
public class UpdateIntroductionFragment extends Fragment implements View.OnClickListener, ViewPager.PageTransformer {

    /**
     * Loaded in onCreateView, and getCount and setButtons rely on it being non-null after that.
     */
    private List<IntroductionInfo> mImageInfoList = null;
    private ViewPager mViewPager;
    private ImageButton mPrevImgBtn;
    private ImageButton mNextImgBtn;
    private Button mSkipBtn;
    private Button mNextBtn;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        LogMgr.debug("called.");
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.update_introduction, container, false);

        mImageInfoList = getImageData();
        mNextImgBtn = v.findViewById(R.id.nextImgBtn);
        mPrevImgBtn = v.findViewById(R.id.prevImgBtn);
        mNextBtn = v.findViewById(R.id.buttonNext);
        mSkipBtn = v.findViewById(R.id.buttonSkip);
        // mNextBtn gets no listener here, only visibility changes in setButtons.
        mNextImgBtn.setOnClickListener(this);
        mPrevImgBtn.setOnClickListener(this);
        mSkipBtn.setOnClickListener(this);

        mViewPager = v.findViewById(R.id.pager);
        // Keeps one page on each side of the current one inflated, and pages further away are
        // removed through destroyItem.
        mViewPager.setOffscreenPageLimit(1);
        // transformPage below only logs the position, so pages move with the default slide.
        mViewPager.setPageTransformer(true, this);
        mViewPager.setAdapter(new DetailPagerAdapter());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page. Moving forward, the buttons update when
                // the new page settles, and moving back, they update as soon as the drag starts.
                setButtons(position);
            }

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // No scroll event fires for the initial page, so the buttons are set for page 0 here.
        setButtons(0);

        return v;
    }

    @Override
    public void onClick(View v) {
        LogMgr.debug("called.", v.getId());
        // Clicks that arrive before the pager exists are ignored.
        if (mViewPager == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.buttonNext:
                LogMgr.debug("buttonNext clicked.");
                // Only logged here.
                break;
            case R.id.prevImgBtn:
                // ViewPager clamps out-of-range indexes, so pressing these at either end stays
                // put.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                break;
            case R.id.nextImgBtn:
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                break;
            case R.id.buttonSkip:
                // Jumps to the last page, where setButtons shows the finish button.
                mViewPager.setCurrentItem(mImageInfoList.size() - 1);
                break;
        }
    }

    /**
     * ボタンのアクティブ状態を設定する
     *
     * @param position
     *            ViewPagerのページ位置
     */
    private void setButtons(int position) {
        LogMgr.debug("setButtons: position=" + position + " size="
                + mImageInfoList.size());
        // Example with four entries: page 0 shows next image and skip, and pages 1 and 2 add
        // previous. Page 3 shows previous and the finish button. With only the local page, just
        // the finish button shows.
        if (position == 0 && mImageInfoList.size() == 1) {
            LogMgr.debug("First Page and No Introduction");
            mNextImgBtn.setVisibility(View.GONE);
            mPrevImgBtn.setVisibility(View.GONE);
            mSkipBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.VISIBLE);
        } else if (position == 0 && mImageInfoList.size() > 1) {
            LogMgr.debug("First Page and Introduction exists");
            mPrevImgBtn.setVisibility(View.GONE);
            mNextImgBtn.setVisibility(View.VISIBLE);
            mSkipBtn.setVisibility(View.VISIBLE);
            mNextBtn.setVisibility(View.GONE);
        } else if (position > 0 && position < (mImageInfoList.size() - 1)) {
            LogMgr.debug("Second Page - Before Last Page");
            mPrevImgBtn.setVisibility(View.VISIBLE);
            mNextImgBtn.setVisibility(View.VISIBLE);
            mSkipBtn.setVisibility(View.VISIBLE);
            mNextBtn.setVisibility(View.GONE);
        } else if (position > 0 && position == (mImageInfoList.size() - 1)) {
            LogMgr.debug("Last Page");
            mPrevImgBtn.setVisibility(View.VISIBLE);
            mNextImgBtn.setVisibility(View.GONE);
            mSkipBtn.setVisibility(View.GONE);
            mNextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void transformPage(View view, float position) {
        LogMgr.debug("called.", position);
    }

    /**
     * 更新説明、イントロダクション情報のリストを返す
     * @return List<IntroductionInfo>
     */
    private List<IntroductionInfo> getImageData() {
        Context context = getActivity().getApplicationContext();
        List<IntroductionInfo> imageInfoList = new ArrayList<>();
        IntroductionInfo animationInfo = new IntroductionInfo();
        animationInfo.setText(getString(R.string.update_intro_txt));
        // The local page has text and an image but no URL, and it does not pass through the
        // cache's validity filter.
        animationInfo.setImage( ImageUtil.convertFromDrawableToByte(context, R.drawable.img_device_bubble_pop));
        imageInfoList.add(animationInfo);
        // Reads the DATABASE_BK_NAME file, not the DATABASE_NAME file that IntroductionAsyncTask
        // fills.
        IntroductionCache dbAdapter = new IntroductionCache(context, IntroductionCache.DATABASE_BK_NAME);

        try {
            List<IntroductionInfo> infoList = dbAdapter.getIntroductionInfoList();
            imageInfoList.addAll(infoList);
        } catch (Exception e) {
            // A failing read still returns the local page alone.
            LogMgr.error("", e);
        } finally {
            dbAdapter.close();
        }
        return imageInfoList;
    }



    private class DetailPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Always at least 1 because of the local page.
            return mImageInfoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        /**
         * ページのViewを生成する
         *
         * @param container
         *            ViewGroup
         * @param position
         *            pager position
         *
         * @return View
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.update_introduction_item, container, false);

            TextView textView = v.findViewById(R.id.view_pager_text);
            ImageView image = v.findViewById(R.id.view_pager_image);
            IntroductionInfo info = mImageInfoList.get(position);
            textView.setText(info.getText());
            if (info.getImage() != null) {
                // Decoded on every inflate. A failed decode gives null and leaves the ImageView
                // empty.
                Bitmap bitmap = ImageUtil.convertFromByteToBitmap(info.getImage());
                image.setImageBitmap(bitmap);
            }

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes pages that ViewPager drops beyond the offscreen limit.
            container.removeView((View) object);
        }
    }
}
