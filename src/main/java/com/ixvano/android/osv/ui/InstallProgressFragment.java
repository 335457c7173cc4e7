package com.ixvano.android.osv.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Ipl;
import com.ixvano.android.osv.R;

/**
 * The type S63 fragment.
 */
public class InstallProgressFragment extends Fragment {
    private ProgressBar mPb;
    private TextView mInstDescTv;

    /**
     * Instantiates a new S63 fragment.
     */
    public InstallProgressFragment() {
        // An empty bundle lets setStatus write values before the fragment is attached.
        setArguments(new Bundle());
    }

    /**
     * Sets status.
     *
     * @param statusCode the status code
     * @param progress   the progress
     */
    public void setStatus(final int statusCode, final int progress) {
        // Only stores the values, which onCreateView reads. Use updateScreen to change a view that
        // already exists.
        getArguments().putInt("statusId", statusCode);
        getArguments().putInt("progress", progress);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogMgr.debug("S63 called.");
        final Bundle bundle = getArguments();
        final View v = inflater.inflate(R.layout.progress_bar_install, container, false);

        mPb = v.findViewById(R.id.ProgressBar01);
        mInstDescTv = v.findViewById(R.id.InstallingText);
        // Missing values read as 0, which shows progress 0 with the "last" message.
        updateScreen(bundle.getInt("progress"), bundle.getInt("statusId"));
        return v;
    }

    /**
     * Update screen.
     *
     * @param progress   the progress
     * @param statusCode the status code
     */
    public void updateScreen(final int progress, final int statusCode) {
        // Both views are null before onCreateView, so earlier calls change nothing.
        if (mPb != null) {
            mPb.setProgress(progress);
        }
        if (mInstDescTv != null) {
            int msgId = R.string.progress_bar_installing_last;
            // Only INSTALLING shows the installing text; any other value shows the "last" text.
            if (statusCode == Ipl.IplUpdateStatusConstants.INSTALLING) {
                msgId = R.string.progress_bar_installing;
            }
            mInstDescTv.setText(msgId);
        }
    }
}
