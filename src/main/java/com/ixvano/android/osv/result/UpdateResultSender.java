/*
 * Reports one update result to the DM server in a single exchange. execute starts a DM session,
 * builds the generic-alert package with createPkg1, posts it with send and parses the server's
 * reply with getSyncMLPKGValue. The session is stopped in a finally block, so it ends whether the
 * exchange succeeds or throws. ResultHelper creates a new sender for each report, so the
 * per-instance flags start fresh each time.
 */
package com.ixvano.android.osv.result;

import android.content.Context;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.HttpConnector;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.DmclientApiHelper;
import com.ixvano.android.osv.setting.GenericAlertData;

import java.io.IOException;

public class UpdateResultSender {

    private Context mContext;
    private boolean started = false;

    /**
     * Once the server certificate has been checked without a REVOKED result, this turns false and
     * later send calls on the same instance skip the check.
     */
    private boolean checkCert = true;

    public UpdateResultSender(Context context) {
        mContext = context;
    }

    public void dmStart() {
        LogMgr.debug("called.");
        started = true;
        DmcController.getInstance().initDmEngine();
        DmcController.getInstance().startDmSession(1);
    }

    public byte [] createPkg1(String correlator, GenericAlertData gad) {
        LogMgr.debug("called.", correlator, gad);
        DmclientApiHelper apiHelper = new DmclientApiHelper();
        apiHelper.setGenericAlertCorrelator(correlator);
        apiHelper.initGenericAlert(String.valueOf(gad.getValue()),
                DmclientApiHelper.GENERIC_ALERT_ITEM_META_TYPE_RESULT);

        DmclientApi.SyncMlPkgValue value = apiHelper.getSyncMLPKG();
        // Any non-zero result from building the package aborts with DmcException before anything
        // is sent.
        if (value.result != 0) {
            throw new DmcException("DM Abort pkg#1(create failed). " + value.result);
        }

        return value.sendPkgXml;
    }

    public byte [] send(byte [] data) throws IOException {
        LogMgr.debug("called.", data.length);
        String url = DmcController.getInstance().getDmclientApi().getDmNode("DMAcc/DocomoUser/AppAddr/1/Addr");

        if (url == null || url.isEmpty()) {
            throw new IOException("Invalid URL.");
        }

        // Check certification
        if (checkCert && !CertTool.isSkipOcsp(mContext)) {
            CertTool.VerifyResult verifyResult = CertTool.verify(url);
            LogMgr.debug("verify = ", verifyResult);
            // Only REVOKED blocks the post; every other verify result lets it go ahead.
            if (verifyResult == CertTool.VerifyResult.REVOKED) {

              String message = "Illegal certificate.";
              LogMgr.warn(message);
              throw new IOException(message);
            }
            checkCert = false;
        }

        HttpConnector connector = DmcController.getInstance().getUtils().initHttpConnector(url, data);

        return connector.executePost(false);
    }

    public void dmStop() {
        LogMgr.debug("called.");
        // The started flag makes a stop without a prior start, or a second stop, do nothing.
        if (started) {
            started = false;
            DmcController.getInstance().stopDmSession();
        }
    }

    public DmclientApi.SyncMlPkgValue getSyncMLPKGValue(byte[] data) {
        LogMgr.debug("called.", data.length);
        return DmcController.getInstance().getDmclientApi().getSyncMlPkg(data, null, null, null, null);
    }

    public DmclientApi.SyncMlPkgValue execute(String correlator, GenericAlertData gad) throws IOException {
        LogMgr.debug("called.", correlator, gad);
        dmStart();
        try {

            // Package building and reply parsing both run between dmStart and the dmStop in
            // finally, so they use the engine and session set up here.
            byte [] pkg1 = createPkg1(correlator, gad);
            byte [] pkg2 = send(pkg1);
            return getSyncMLPKGValue(pkg2);

        } finally {
            dmStop();
        }
    }
}
