/*
 * Gathers the inputs for the next outgoing SyncML package, namely the received package bytes and
 * the fields of a generic alert, and passes them all to the engine in getSyncMLPKG.
 * initGenericAlert fills the data, type, format, mark and source URI in one call. The correlator,
 * target URI and received bytes are set on their own and stay null until then. When debug logging
 * is on, marker files in the app's files directory replace the engine call with a fixed result
 * code, one per PACKAGE_ANALYZE_RESULT constant.
 */
package com.ixvano.android.osv;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.libdmclientengine.DmclientApi;

public class DmclientApiHelper {
    public static final String GENERIC_ALERT_ITEM_META_FORMAT = "int";
    public static final String GENERIC_ALERT_ITEM_META_MARK = "indeterminate";
    /**
     * initGenericAlert takes its type from its argument rather than choosing between these two
     * alert type strings.
     */
    public static final String GENERIC_ALERT_ITEM_META_TYPE_FIRST = "org.openmobilealliance.dm.firmwareupdate.userrequest";
    public static final String GENERIC_ALERT_ITEM_META_TYPE_RESULT = "org.openmobilealliance.dm.firmwareupdate.downloadandupdate";
    public static final String GENERIC_ALERT_LOC_URI = "./FwUpdate/FwPkg/DownloadAndUpdate";

    /**
     * Zero and one are normal outcomes and the negative values are errors. No -1 code is defined
     * here.
     */
    public static final int PACKAGE_ANALYZE_RESULT_GET_PACKAGE = 0;         //パッケージ配信依頼
    public static final int PACKAGE_ANALYZE_RESULT_NO_PACKAGE = 1;          //配信なしの連絡
    public static final int PACKAGE_ANALYZE_RESULT_CLIENT_ERROR = -2;       //クライアント動作のエラー
    public static final int PACKAGE_ANALYZE_RESULT_SERVER_ERROR = -3;       //サーバの異常

    /**
     * Rooted at the app's files directory. It is used only for the marker-file checks in
     * getSyncMLPKG.
     */
    private DebugKit debug;

    /**
     * Kept as a private copy: the setter and getter both clone the array, so neither the caller's
     * array nor a returned one can change the stored bytes. Null stays null.
     */
    private byte[] recvPkgData;
    private String genericAlertCorrelator;
    private String genericAlertData;
    private String genericAlertDataFormat;
    private String genericAlertDataType;
    private String genericAlertMark;
    private String genericAlertSourceLocUri;
    private String genericAlertTargetLocUri;

    /**
     * Every field starts null, so a getSyncMLPKG call before any setter sends only nulls to the
     * engine.
     */
    public DmclientApiHelper() {
        recvPkgData = null;
        genericAlertCorrelator = null;
        genericAlertData = null;
        genericAlertDataFormat = null;
        genericAlertDataType = null;
        genericAlertMark = null;
        genericAlertSourceLocUri = null;
        genericAlertTargetLocUri = null;

        debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");
    }

    public byte[] getRecvPkgData() {
        return (recvPkgData == null ? null : recvPkgData.clone());
    }
    public void setRecvPkgData(byte[] recvPkgData) {
        this.recvPkgData = (recvPkgData == null ? null : recvPkgData.clone());

    }

    public String getGenericAlertCorrelator() {
        return genericAlertCorrelator;
    }
    public void setGenericAlertCorrelator(String genericAlertCorrelator) {
        this.genericAlertCorrelator = genericAlertCorrelator;
    }

    public String getGenericAlertData() {
        return genericAlertData;
    }
    public void setGenericAlertData(String genericAlertData) {
        this.genericAlertData = genericAlertData;
    }

    public String getGenericAlertDataFormat() {
        return genericAlertDataFormat;
    }
    public void setGenericAlertDataFormat(String genericAlertDataFormat) {
        this.genericAlertDataFormat = genericAlertDataFormat;
    }

    public String getGenericAlertDataType() {
        return genericAlertDataType;
    }
    public void setGenericAlertDataType(String genericAlertDataType) {
        this.genericAlertDataType = genericAlertDataType;
    }

    public String getGenericAlertMark() {
        return genericAlertMark;
    }
    public void setGenericAlertMark(String genericAlertMark) {
        this.genericAlertMark = genericAlertMark;
    }

    public String getGenericAlertSourceLocUri() {
        return genericAlertSourceLocUri;
    }
    public void setGenericAlertSourceLocUri(String genericAlertSourceLocUri) {
        this.genericAlertSourceLocUri = genericAlertSourceLocUri;
    }

    public String getGenericAlertTargetLocUri() {
        return genericAlertTargetLocUri;
    }
    public void setGenericAlertTargetLocUri(String genericAlertTargetLocUri) {
        this.genericAlertTargetLocUri = genericAlertTargetLocUri;
    }


    public DmclientApi.SyncMlPkgValue getSyncMLPKG() {
        // Marker files are checked only when debug logging is on, and in a fixed order, so if
        // several exist get_package wins over client_error, server_error and no_package. Each
        // match returns a one-byte package {1} with its code and never calls the engine.
        if(LogMgr.isDebugEnabled()) {
            DmclientApi.SyncMlPkgValue result = new DmclientApi.SyncMlPkgValue();
            if(debug.exists("get_package")) {
                LogMgr.debug("get_package has been found");
                result.sendPkgXml = new byte[]{1};
                result.result = PACKAGE_ANALYZE_RESULT_GET_PACKAGE;
                return result;
            }else if(debug.exists("client_error")) {
                LogMgr.debug("client_error has been found");
                result.sendPkgXml = new byte[]{1};
                result.result = PACKAGE_ANALYZE_RESULT_CLIENT_ERROR;
                return result;
            }else if (debug.exists("server_error")) {
                LogMgr.debug("server_error has been found");
                result.result = PACKAGE_ANALYZE_RESULT_SERVER_ERROR;
                result.sendPkgXml = new byte[]{1};
                return result;
            }else if (debug.exists("no_package")) {
                LogMgr.debug("no_package has been found");
                result.sendPkgXml = new byte[]{1};
                result.result = PACKAGE_ANALYZE_RESULT_NO_PACKAGE;
                return result;
            }
        }

        LogMgr.debug("called.");

        // Going through the getters means the engine receives a fresh clone of the received bytes.
        return DmcController.getInstance().getDmclientApi().getSyncMlPkg(
                getRecvPkgData(),
                getGenericAlertCorrelator(),
                getGenericAlertData(),
                getGenericAlertDataFormat(),
                getGenericAlertDataType(),
                getGenericAlertMark(),
                getGenericAlertSourceLocUri(),
                getGenericAlertTargetLocUri()
        );
    }

    /**
     * Sets five of the eight fields. The correlator, target URI and received bytes keep whatever
     * was set before, and a second call overwrites the earlier alert values.
     */
    public void initGenericAlert(String genericAlertData,
                                 String genericAlertDataType) {
        LogMgr.debug(":called.");
        setGenericAlertData(genericAlertData);
        setGenericAlertDataType(genericAlertDataType);
        setGenericAlertDataFormat(GENERIC_ALERT_ITEM_META_FORMAT);
        setGenericAlertMark(GENERIC_ALERT_ITEM_META_MARK);
        setGenericAlertSourceLocUri(GENERIC_ALERT_LOC_URI);
    }
}
