/*
 * Holds the single process-wide controller that starts the device-management client engine, loads
 * its node tree and answers the engine's node callbacks. initialize must run first to build the
 * Ipl, Utils and AlarmHandler helpers from the application context. initDmEngine must follow
 * before startDmSession, stopDmSession or the engine, node-accessor or node-cache getters are
 * used, since those fields stay null until then. The tree comes from a file at the configured tree
 * path when one loads, otherwise from the encrypted tree.xml asset. The inner listener maps the
 * engine's Get, Exec and Replace requests onto the shared PackageInfo kept by Settings.
 */
package com.ixvano.android.osv;

import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;

import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DmcController {

    private static final String DEV_DETAIL_EXT_DCM_OSV_BEARER = "./DevDetail/Ext/DCM_OSV/Bearer";
    private static final String DEV_DETAIL_EXT_DCM_OSV_MESSAGE = "./DevDetail/Ext/DCM_OSV/Message";
    private static final String FW_PKG_PKG_VERSION = "./FwUpdate/FwPkg/PkgVersion";
    private static final String FW_UPDATE_FW_PKG_DOWNLOAD_AND_UPDATE_PKG_URL = "./FwUpdate/FwPkg/DownloadAndUpdate/PkgURL";
    private static final String PKG_NAME = "./FwUpdate/FwPkg/PkgName";
    private static final String STATE = "./FwUpdate/FwPkg/State";
    private static final String CRYPT_ALGORITHM = "AES";

    /**
     * Created when the class loads, so getInstance never returns null, but its fields are filled
     * only by initialize and initDmEngine.
     */
    private static DmcController sInstance = new DmcController();
    private Context appContext;
    private DmclientApi mDmclientApi;

    private Ipl ipl;
    private Utils utils;
    private AlarmHandler alarmHandler;

    private DmNodeAccessor dmNodeAccessor;
    /**
     * Holds the application-auth name and secret, read from the tree once at the end of
     * initDmEngine; it is a separate map of strings, so later node changes do not show up here.
     */
    private Map<String, String> dmNodeCache;
    /**
     * When true, replaceCallBack ignores the Message node and leaves the stored message and the
     * PackageInfo message fields unchanged.
     */
    private boolean skipSaveMessage = false;


    public static  DmcController getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        // Keeps the application context rather than the caller's context, and that context is what
        // the helpers built below receive.
        appContext = context.getApplicationContext();
        ProcessingUIHelper.getInstance().initialize(appContext);
        ipl = new Ipl(appContext);
        utils = new Utils(appContext);
        alarmHandler = new AlarmHandler(appContext);
    }


    public void initDmEngine() {
        mDmclientApi = new DmclientApi();
        // A false return ends the method with DmcException, and every field set after this point
        // stays null.
        if (!mDmclientApi.initDmEngine(appContext)) {
            LogMgr.error("DM Engine init failed.");
            throw new DmcException("DM Engine init failed.");
        }

        // The tree must be in the engine before the accessor writes the DevId, Msisdn and Mod
        // nodes below; setupTree also reads mDmclientApi, which is why it is assigned first.
        setupTree();

        dmNodeAccessor = new DmNodeAccessor(mDmclientApi);
        final TelephonyManager telephonyMgr  = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei        = telephonyMgr.getImei();
        String phoneNumber = telephonyMgr.getLine1Number(); // {ISDN | NULL}
        // With no line number, a substitute is built from the IMEI: for a 15-digit IMEI,
        // substring(8, 14) takes the six characters at indexes 8 to 13, so the result is "99999"
        // plus six digits, 11 characters in all. If the IMEI is null as well, the number stays
        // null or empty.
        if ((phoneNumber == null || phoneNumber.equals(""))
                && imei != null) {
            phoneNumber = "99999" + imei.substring(8, 14);
        }
        LogMgr.debug("imei, phoneNumber = ", imei, phoneNumber);

        // String concatenation turns a null IMEI into "IMEI:null" here.
        dmNodeAccessor.setDevId("IMEI:" + imei);
        dmNodeAccessor.setMsisdn(phoneNumber);

        // getInstance().getIpl() is this instance's ipl field, so initialize must already have
        // run.
        dmNodeAccessor.setMod(getInstance().getIpl().iplCfgGetModelName());

        // The listener is registered only after the device nodes are written, and the cache is
        // filled last, from the tree loaded above.
        mDmclientApi.registerCallBackListener(new DmEngineListener());
        dmNodeCache = new HashMap<String, String>();
        dmNodeCache.put("AAuthName", dmNodeAccessor.getAAuthName());
        dmNodeCache.put("AAuthSecret", dmNodeAccessor.getAAuthSecret());

    }

    private void setupTree() {
        LogMgr.debug("called.");

        // A tree from the configured path wins. If getPseudoTree returns null because the file is
        // absent, unreadable or fails to decrypt, the asset tree is used instead.
        byte[] tree = getPseudoTree();

        if(tree == null) {
            tree = getCommerceTree();
        }

        LogMgr.debug("Set tree to engine.");
        mDmclientApi.createDmNode(tree);
    }

    public void startDmSession(int selectInitiate) {
        LogMgr.debug("called.", selectInitiate);

        if (!mDmclientApi.startDmSession(selectInitiate)) {
            LogMgr.error("startDmSession error.");
            throw new DmcException("startDmSession error.");
        }
    }

    private byte[] getCommerceTree() {
        LogMgr.debug("called.");

        try {
            LogMgr.debug("Load tree for commerce.");
            // The asset bytes go to decrypt with true, while the file tree uses false. A null
            // result here throws rather than falling back, because no other source remains.
            byte[] tree = getAssetsFileByteArray("tree.xml", appContext);
            LogMgr.debug("Try decode");
            tree = getInstance().getDmclientApi().decrypt(tree, true);
            if(tree == null) {
                throw new DmcException("Load tree file is failed.");
            }
            return tree;
        } catch (IOException e) {
            LogMgr.warn("Tree file I/O Error.", e);
            throw new DmcException("Tree file I/O Error.", e);
        }
    }

    private byte[] getPseudoTree() {
        LogMgr.debug("called.");

        // A new DmcConfig is built on each call to resolve the path against the application
        // context.
        File file = new File(new DmcConfig().getTreePath(appContext));
        if(!file.exists()) {
            LogMgr.debug("For pseudo tree is not exist.");
            return null;
        }

        try {
            LogMgr.debug("Load tree for pseudo server.");
            byte[] tree = getFileByteArray(file);
            LogMgr.debug("Try decode");
            return getInstance().getDmclientApi().decrypt(tree, false);
        } catch (IOException e) {
            LogMgr.warn("Tree file io error", e);
        }

        return null;
    }

    public void stopDmSession() {
        LogMgr.debug("called.");

        mDmclientApi.stopDmSession();
    }

    /**
     * Reads the whole file in 1024-byte chunks until read returns -1. The input stream is closed
     * in finally even when a read throws.
     */
    private byte[] getFileByteArray(File file) throws IOException {

        byte[] buf = new byte[1024];
        int n;
        FileInputStream fin = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = fin.read(buf)) >= 0)
                out.write(buf, 0, n);

            out.close();
            return out.toByteArray();
        } finally {
            fin.close();
        }
    }

    /**
     * Same chunked read as getFileByteArray, but for an asset. ins stays null if open throws,
     * which is why the close in finally is guarded.
     */
    private byte[] getAssetsFileByteArray(String fileName, Context context) throws IOException {
        byte[] buf = new byte[1024];
        AssetManager manager = context.getAssets();
        InputStream ins = null;

        try {
            ins = manager.open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = ins.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            out.close();

            return out.toByteArray();
        } finally {
            if(ins != null) {
                ins.close();
            }
        }
    }

    public DmclientApi getDmclientApi() {
        return mDmclientApi;
    }

    public Ipl getIpl() {
        return ipl;
    }

    public Utils getUtils() {
        return utils;
    }

    public AlarmHandler getAlarmHandler() {
        return alarmHandler;
    }

    public DmNodeAccessor getDmNodeAccessor() {
        return dmNodeAccessor;
    }

    public Map<String, String> getDmNodeCache() { return dmNodeCache; }

    /**
     * Maps each getter and setter to a fixed node path in the engine's tree. It holds no values
     * itself, so every call goes to the engine.
     */
    public static class DmNodeAccessor {

        DmclientApi api;

        public DmNodeAccessor(DmclientApi api) {
            this.api = api;
        }

        public String getAAuthName() {
            return api.getDmNode("DMAcc/DocomoUser/AppAuth/ClCred1/AAuthName");
        }

        public String getAAuthSecret() {
            return api.getDmNode("DMAcc/DocomoUser/AppAuth/ClCred1/AAuthSecret");
        }

        public void setDevId(String val) {
            api.setDmNode("DevInfo/DevId", val);
        }

        public String getDevId() {
            return api.getDmNode("DevInfo/DevId");
        }

        public void setMsisdn(String val) {
            api.setDmNode("DevInfo/Ext/DCM/Msisdn", val);
        }

        public String getMsisdn() {
            return api.getDmNode("DevInfo/Ext/DCM/Msisdn");
        }

        public void setMod(String val) {
            api.setDmNode("DevInfo/Mod", val);
        }

        public String getMod() {
            return api.getDmNode("DevInfo/Mod");
        }
    }

    /**
     * Non-static so that getCallBack can reach the controller's ipl field and replaceCallBack its
     * skipSaveMessage flag. Each callback returns a five-element array whose first element is the
     * status code.
     */
    public class DmEngineListener implements DmclientApi.DmclientCallBackListener {

        @Override
        public String[] getCallBack(String uri, String data, String format, String type, String correlator) {
            LogMgr.debug("called.", uri, data);
            // Every Get, including one for an unknown URI, which only logs an error, is answered
            // with status 200 and an empty chr, text/plain item. URIs are matched with contains,
            // so any path that includes one of the constants also matches.
            String[] rcArray = {
                    "200",  // SyncML Status code
                    "chr",  // Item Meta Format
                    "text/plain", // Item Meta Type
                    "",     // Item Data(DM Node)
                    ""};

            // 1. ./FwUpdate/FwPkg/PkgVersion
            if (uri.contains(FW_PKG_PKG_VERSION)) {
                rcArray[3] = ipl.iplCfgGetPkgVersion();
            }

            // 2. ./FwUpdate/FwPkg/PkgName
            else if (uri.contains(PKG_NAME)) {
                rcArray[3] = "FirmwarePackage";
            }

            // 3. ./FwUpdate/FwPkg/State

            else if (uri.contains(STATE)) {
                // Only this branch changes the format element, and it returns a fixed value rather
                // than one read from the device.
                rcArray[1] = "int";
                rcArray[3] = "10";
            }

            // other

            else {
                LogMgr.error("not support. [uri]"+uri);
                // none-operation.
            }
            LogMgr.debug("Result Strings [0]:" + rcArray[0]
                    + "[1]:" + rcArray[1]
                    + "[2]:" + rcArray[2]
                    + "[3]:" + rcArray[3]
                    + "[4]:" + rcArray[4]);

            return rcArray;
        }

        @Override
        public String[] execCallBack(String uri, String data, String format, String type, String correlator) {
            LogMgr.debug("called.", uri, data);
            String[] result = {
                    "200",  // SyncML Status code
                    "",     // (Not use)
                    "",     // (Not use)
                    "",     // (Not use)
                    ""};    // (Not use)
            // Reads the shared PackageInfo, records this Exec's correlator and writes it back. The
            // status is 200 whatever the URI.
            PackageInfo info = Settings.getInstance().getPackageInfo();

            info.setCorrelator(correlator);


            Settings.getInstance().setPackageInfo(info);

            return result;
        }

        @Override
        public String[] replaceCallBack(String uri, String data, String format, String type, String correlator) {
            LogMgr.debug("called.", uri, data, format, type);

            String[] rcArray = {
                    "200",  // SyncML Status code
                    "",     // (Not use)
                    "",     // (Not use)
                    "",     // (Not use)
                    "",     // (Not use)
            };

            // URIs are matched with contains, in a fixed order: PkgURL, then Bearer, then Message.
            // An unknown URI still writes the unchanged info back and gets status 200.
            PackageInfo info = Settings.getInstance().getPackageInfo();
            if (uri.contains(FW_UPDATE_FW_PKG_DOWNLOAD_AND_UPDATE_PKG_URL)) {
                LogMgr.debug("get ./FwUpdate/FwPkg/DownloadAndUpdate/PkgURL");
                info.setUrl(data);
            }
            else if (uri.contains(DEV_DETAIL_EXT_DCM_OSV_BEARER)) {
                LogMgr.debug("get ./DevDetail/Ext/DCM_OSV/Bearer");
                info.setAllowedBearer(data);
            }
            else if (uri.contains(DEV_DETAIL_EXT_DCM_OSV_MESSAGE)) {
                LogMgr.debug("get ./DevDetail/Ext/DCM_OSV/Message", skipSaveMessage);
                if (!skipSaveMessage) {
                    info.setMessage(data);
                    info.setMessageFormat(format);

                    // Besides the PackageInfo fields, the message and its format are also handed
                    // to OsvMessageManager.
                    OsvMessageManager.getInstance().storeMessage(data, format);

                }

            } else {
                // other
                LogMgr.error("not support. [uri]"+uri);
            }

            Settings.getInstance().setPackageInfo(info);

            LogMgr.debug("Result Strings [0]:" + rcArray[0]
                    + "[1]:" + rcArray[1]
                    + "[2]:" + rcArray[2]
                    + "[3]:" + rcArray[3]
                    + "[4]:" + rcArray[4]);

            return rcArray;
        }

        @Override
        public String[] uiAlertCallBack(String uri, String data, String format, String type, String correlator) {
            LogMgr.debug("called.", uri, data);

            // Returns null instead of a status array, unlike the other callbacks.
            return null;
        }


    }

    /**
     * While this is true, Message node values that arrive in replaceCallBack are neither saved to
     * PackageInfo nor stored as messages.
     */
    public void setSkipSaveMessage(boolean skipSaveMessage) {
        this.skipSaveMessage = skipSaveMessage;
    }
}
