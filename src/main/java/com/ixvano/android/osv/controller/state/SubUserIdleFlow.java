/*
 * Idle flow for a sub user whose only behavior is answering a user request by showing screen S58,
 * or its notification, through EventManager.
 */
package com.ixvano.android.osv.controller.state;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlow;
import com.ixvano.android.osv.controller.UIManager;

public class SubUserIdleFlow extends SwupFlow {

    @Override
    public void onUserRequest() {
        LogMgr.enter("");
        EventManager.getInstance().showScreenOrNotification(UIManager.ID.S58);
        LogMgr.exit("");
    }
}
