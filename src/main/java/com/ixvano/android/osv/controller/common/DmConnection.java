/*
 * Runs the DM server exchange and the later package check as AsyncTasks and reports each outcome
 * through DmCallback in onPostExecute. start() runs ConnectTask, which drives packages #1 to #4
 * and maps success to 0 and failures to 1 or 32768. checkResultForDownload() runs ResultCheckTask,
 * which checks the package size, picks the session type and stores the local path, mapping a valid
 * result to -1. Both tasks read and replace the PackageInfo held by the Settings singleton and use
 * the calling flow's CommonField, so that flow's setup() must have run first.
 */
package com.ixvano.android.osv.controller.common;

import android.os.AsyncTask;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.HttpDownloader;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.libdmclientengine.DmclientApi;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.controller.SwupFlowManager;
import com.ixvano.android.osv.result.ResultHelper;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.GenericAlertData;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Dm Connection
 *
 */
public class DmConnection {
    /** ユーザーエージェント */
    private static final String UA_VALUE = "DOCOMO/2.0/fota";
    /** リクエストヘッダーキー ユーザーエージェント */
    private static final String HTTP_HEADER_KEY_UA = "User-Agent";

    /** 認証情報リクエストヘッダーキー */
    private static final String HTTP_HEADER_KEY_AUTHORIZATION = "Authorization";
    /** 認証情報ベース */
    private static final String AUTHORIZATION_VALUE = "Basic ";

    /** 通信先URLを取得するためのDMノード */
    private static final String PKG1_URL_NODE = "DMAcc/DocomoUser/AppAddr/1/Addr";

    /** DM CallBack */
    private DmCallback mDmCallback;

    /** DM :AAuthName */
    private static final String DM_NODE_AUTHNAME = "AAuthName";
    /** DM :AAuthSecret */
    private static final String DM_NODE_AUTHSECRET = "AAuthSecret";
    /**
     * Supplies the request type, session type, data map and context, and both tasks read and write
     * its field.
     */
    private ConnectDmServerCommonFlow mCallingFlow;

    /**
     * Constructor
     *
     * @param dmCallback Dm CallBack
     * @param flow 呼び出し元Flow
     */
    public DmConnection(DmCallback dmCallback, ConnectDmServerCommonFlow flow) {
        mDmCallback = dmCallback;
        mCallingFlow = flow;
    }

    /** 処理開始 */
    public void start() {

        ConnectTask connectTask = new ConnectTask();
        // Each call builds a new task because an AsyncTask instance can be executed only once; the
        // empty array carries no input.
        connectTask.execute(new byte[][]{});
    }

    /** ダウンロード用の結果チェックを開始する。 */
    public void checkResultForDownload() {
        ResultCheckTask resultCheckTask = new ResultCheckTask();
        resultCheckTask.execute(new Void[]{});
    }

    /**
     * インストール用の結果チェック。
     *
     * @return 結果コード
     */
    public static int checkResultForInstall() {
        // Runs on the caller's thread and sends no result. It returns 410 when the stored package
        // has no correlator, -1 when FlowHelper accepts the file name in the package URL, and 450
        // otherwise.
        LogMgr.enter("");

        PackageInfo packageInfo = Settings.getInstance().getPackageInfo();
        if (packageInfo.getCorrelator().isEmpty()) {
            LogMgr.logic("D9", "Is Update Available ?", "No");
            LogMgr.exit("");
            return 410;
        }
        LogMgr.logic("D9", "Is Update Available ?", "Yes");

        FlowHelper flowHelper = new FlowHelper();
        if (flowHelper.checkPackageFileName(packageInfo.getUrl())) {
            LogMgr.logic("D76", "Check package filename.", "OK");
            LogMgr.exit("");
            return -1;
        }
        LogMgr.logic("D76", "Check package filename.", "NG");
        LogMgr.exit("");
        return 450;
    }

    /**
     * Dm connect Task.
     * バックグランド処理でのDM通信を行う
     */
    private final class ConnectTask extends AsyncTask<byte[], Void, Integer> {

        @Override
        protected Integer doInBackground(byte[]... voids) {

            LogMgr.enter("");

            PackageInfo packageInfo;
            // Download flows start from an empty PackageInfo. Other flows start from FlowHelper's
            // initial info but copy over the stored message and its format, so these survive the
            // reset. Both paths clear the introduction-downloaded flag.
            if (mCallingFlow.isDownload()) {
                packageInfo = new PackageInfo();
                Settings.getInstance().setPackageInfo(packageInfo);
                Settings.getInstance().setIntroductionDownloaded(false);
            } else {
                FlowHelper flowHelper = new FlowHelper();
                packageInfo = flowHelper.getInitialPackageInfo();
                packageInfo.setMessage(Settings.getInstance().getPackageInfo().getMessage());
                packageInfo.setMessageFormat(Settings.getInstance().getPackageInfo().getMessageFormat());
                Settings.getInstance().setPackageInfo(packageInfo);
                Settings.getInstance().setIntroductionDownloaded(false);
            }

            // サーバーリクエストか否か
            boolean isServerRequest = (mCallingFlow.field.requestType == Constants.RequestType.SERVER_REQUEST);

            // リクエスト種別
            int option = isServerRequest ? 0 : 1;

            /* DM Engineの初期化 */
            DmcController.getInstance().initDmEngine();

            /*
             * サーバーからのリクエストの場合
             */
            if (isServerRequest) {
                // 保持しているPackage#0を取得
                byte[] pushRequestData = (byte[]) mCallingFlow.getDataMap().get(SwupFlowManager.MAP_KEY_PKG0);

                // A server-initiated session first parses the stored package #0 push data with the
                // engine initialised above. A failed parse ends the task with 32768 before any
                // session is started.
                LogMgr.debug("call : parseServerNotification");
                DmclientApi.Pkg0ReturnValue pkg0ReturnValue = DmcController.getInstance().getDmclientApi().parseServerNotification(pushRequestData);
                if (!pkg0ReturnValue.result) {
                    LogMgr.error("analyze package #0 failed.");
                    LogMgr.exit("");
                    return 32768;
                }
            }

            /* DMセッションを開始 */
            DmcController.getInstance().startDmSession(option);

            // Package#1
            LogMgr.debug("call : getSyncMlPkg");
            // リクエスト生成クラス
            DmPkg1Request pkg1Request = new DmPkg1Request(mCallingFlow);

            // makePkg1 returns null when the engine yields no package, and the task then ends with
            // 32768.
            DmclientApi.SyncMlPkgValue pkg1 = pkg1Request.makePkg1(isServerRequest);
            if (pkg1 == null) {
                LogMgr.exit("");
                return 32768;
            }

            // 通信先URLを取得
            LogMgr.debug("call : getDmNode");
            // The package #1 destination comes from the engine's DM node PKG1_URL_NODE, not from
            // CommonField.url.
            String url = DmcController.getInstance().getDmclientApi().getDmNode(PKG1_URL_NODE);

            // Unless the context is set to skip OCSP, the server certificate is checked. Only a
            // REVOKED verdict aborts, returning 1; any other verdict lets the exchange continue.
            if (!(CertTool.isSkipOcsp(mCallingFlow.getContext()))) {
                CertTool.VerifyResult verifyResult = CertTool.verify(url);
                LogMgr.debug("verify = ", verifyResult);

                if (verifyResult == CertTool.VerifyResult.REVOKED) {
                    LogMgr.warn("Illegal certificate.");
                    LogMgr.exit("");
                    return 1;
                }
            }

            // Package#1送信
            boolean isSuccess = pkg1Request.request(url, pkg1.sendPkgXml);
            // request() has already retried authentication errors, so false here is final.
            if (!isSuccess) {
                LogMgr.exit("");
                return 32768;
            }

            // Set by a successful request(), which stores package #3 when the package #2 reply
            // analyses as GET_PACKAGE.
            DmclientApi.SyncMlPkgValue pkg3 = pkg1Request.getPkg3Value();
            DmVersionInfoRequest versionInfoRequest = new DmVersionInfoRequest();
            isSuccess = versionInfoRequest.request(pkg3.uri, pkg3.sendPkgXml);
            DmclientApi.SyncMlPkgValue pkg4 = versionInfoRequest.getPkg4Value();
            if (isSuccess) {
                // A null package #4 after success means the version check found nothing to do. The
                // task still returns 0, so onDmSuccess fires without any control instructions
                // being sent.
                if (pkg4 == null) {
                    LogMgr.exit("");
                    return 0;
                }

                DmControlInstructionRequest instructionRequest = new DmControlInstructionRequest();
                // Package #4 is posted to its own URI, and this step succeeds only when the server
                // replies with no further package.
                isSuccess = instructionRequest.request(pkg4.uri, pkg4.sendPkgXml);
                if (!isSuccess) {
                    LogMgr.exit("");
                    return 32768;
                } else {
                    LogMgr.exit("");
                    return 0;
                }
            } else {
                LogMgr.exit("");
                return 32768;
            }
        }

        /**
         * The DM session is stopped for every result and before the callback check, including the
         * package #0 failure that returned before startDmSession.
         */
        @Override
        protected void onPostExecute(Integer result) {
            LogMgr.enter("");

            /* DMセッションを停止 */
            DmcController.getInstance().stopDmSession();

            if (mDmCallback == null) {
                LogMgr.exit("callback is null");
                return;
            }

            // 0 is the only success code; 1 and 32768 both reach onDmError unchanged.
            if (result == 0) {
                mDmCallback.onDmSuccess();
            } else {
                mDmCallback.onDmError(result);
            }

            LogMgr.exit("");
        }
    }

    /**
     * Checks the package that the exchange found. No correlator gives 410. A size of 0 or less, or
     * a 410 or 450 from updateProcess(), is sent through ResultHelper and returned. Otherwise the
     * task fixes the session type, gets a local path sized to the package, sends 450 and returns
     * -1.
     */
    private final class ResultCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... param) {
            LogMgr.enter("");

            PackageInfo packageInfo = Settings.getInstance().getPackageInfo();
            if (packageInfo.getCorrelator().isEmpty()) {
                LogMgr.logic("D9", "Is Update Available ?", "No");
                LogMgr.exit("");
                return 410;
            }

            // A revoked certificate, a malformed URL and a failed size query all come back as 0,
            // so each is reported like an empty package, with 410.
            long updatePackageSize = getUpdatePackageSize(packageInfo);
            if (updatePackageSize <= 0) {
                LogMgr.logic("D36", "Is the update package size 0byte ?", "Yes");
                ResultHelper resultHelper = new ResultHelper(mCallingFlow.getContext());
                resultHelper.sendResult(410);

                LogMgr.exit("");
                return 410;
            }
            // The size is stored first because the path lookup below is sized from it.
            packageInfo.setSize(updatePackageSize);

            int result = updateProcess();
            if (result == 410 || result == 450) {
                ResultHelper resultHelper = new ResultHelper(mCallingFlow.getContext());
                resultHelper.sendResult(result);
                LogMgr.exit("");
                return result;
            }

            // updateProcess() has just set field.sessionType, so it is not null here. The IPL
            // receives the enum's ordinal, so reordering SessionType changes the value it gets.
            Settings.getInstance().setSessionType(mCallingFlow.field.sessionType);
            DmcController.getInstance().getIpl().iplSetSessionType(mCallingFlow.field.sessionType.ordinal());
            LogMgr.logic("A8", "Set Session Type * Set Force FOTA Type or OSV Type", mCallingFlow.field.sessionType);

            String localPath = DmcController.getInstance().getIpl().iplCfgGetUpdatePackagePath(packageInfo.getSize());
            packageInfo.setLocalPath(localPath);
            Settings.getInstance().setPackageInfo(packageInfo);
            LogMgr.debug("PackageInfo =", packageInfo);
            LogMgr.logic("A11", "Get update package path");

            ResultHelper resultHelper = new ResultHelper(mCallingFlow.getContext());
            resultHelper.sendResult(450);

            LogMgr.exit("");
            return -1;
        }

        /**
         * 更新パッケージのサイズを取得する
         *
         * @return 更新パッケージサイズ。取得できない場合は0
         */
        private long getUpdatePackageSize(@NonNull final PackageInfo packageInfo) {
            LogMgr.enter("");

            if (!(CertTool.isSkipOcsp(mCallingFlow.getContext()))) {
                CertTool.VerifyResult verifyResult = CertTool.verify(packageInfo.getUrl());
                LogMgr.debug("verify = ", verifyResult);

                if (verifyResult == CertTool.VerifyResult.REVOKED) {
                    LogMgr.warn("Illegal certificate.");
                    LogMgr.exit("");
                    return 0;
                }
            }

            // DMノードの認証情報でパッケージサイズを取得
            LogMgr.debug("call getDmNode()." );
            // AAuthName and AAuthSecret from the engine's DM node cache are joined as name:secret,
            // UTF-8 encoded and Base64-encoded without line breaks to form a Basic Authorization
            // header. For example, name a and secret b give "Basic YTpi".
            Map<String, String> dmNodeCache = DmcController.getInstance().getDmNodeCache();
            String dmNodeValueAuthName = dmNodeCache.get(DM_NODE_AUTHNAME);
            String dmNodeValueAuthSecret = dmNodeCache.get(DM_NODE_AUTHSECRET);
            String usernamePassword = dmNodeValueAuthName + ":" + dmNodeValueAuthSecret;
            String encodedAuthorization = Base64.encodeToString(StringUtils.toUtf8ByteArray(usernamePassword), Base64.NO_WRAP);
            HttpDownloader httpDownloader = new HttpDownloader();
            try {
                httpDownloader.setUrl(packageInfo.getUrl());
            } catch (MalformedURLException e) {
                LogMgr.error("get url error.");
                return 0;
            }

            httpDownloader.addHeader(HTTP_HEADER_KEY_UA, UA_VALUE);
            httpDownloader.addHeader(HTTP_HEADER_KEY_AUTHORIZATION, AUTHORIZATION_VALUE + encodedAuthorization);
            long size;
            try {
                // An IOException from the size query is logged and mapped to 0 instead of being
                // thrown.
                size = httpDownloader.getDownloadFileSize();
            } catch (IOException e) {
                LogMgr.error("package size get error.", e);
                size = 0;
            }
            LogMgr.exit("size = " + size);

            return size;
        }

        /**
         * Stores the package serial number in the generic alert data, then sets the session type
         * to FOTA or OSV from OsvMessageManager in both the flow field and Settings. It returns -1
         * to continue, or 410 when a background flow has DM notifications turned off. Any system
         * update policy other than NONE skips the notification check and returns -1.
         */
        private int updateProcess() {
            LogMgr.enter("");

            int id = DmcController.getInstance().getUtils().getSerialNumberOfPackage(Settings.getInstance().getPackageInfo().getUrl());
            LogMgr.debug("Package ID is ", id);

            GenericAlertData genericAlertData = Settings.getInstance().getGenericAlertData();
            genericAlertData.setPackageId(id);
            Settings.getInstance().setGenericAlertData(genericAlertData);

            LogMgr.logic("A96", "Get package serial number");

            // FOTA or OSV
            Constants.SessionType sessionType;
            if (OsvMessageManager.getInstance().isFotaSession()) {
                sessionType = Constants.SessionType.FOTA;
            } else {
                sessionType = Constants.SessionType.OSV;
            }

            mCallingFlow.field.sessionType = sessionType;
            Settings.getInstance().setSessionType(mCallingFlow.field.sessionType);

            if (SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue() != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                LogMgr.exit("");
                return -1;
            }

            // Foreground flows continue whatever the notification setting.
            if (!(mCallingFlow.isForeground())) {

                if (!(Settings.getInstance().isDmNotificationSetting())) {
                    LogMgr.logic("D25", "Is notification setting?", "Off");
                    LogMgr.exit("");
                    return 410;
                } else {
                    LogMgr.logic("D25", "Is notification setting?", "On");
                }
            }

            LogMgr.exit("");
            return -1;
        }

        /**
         * -1 is the only valid result; every other code goes to onDmResultInvalid.
         */
        @Override
        protected void onPostExecute(Integer result) {
            LogMgr.enter("");

            if (mDmCallback == null) {
                LogMgr.exit("callback is null");
                return;
            }

            if (result == -1) {
                mDmCallback.onDmResultValid();
            } else {
                mDmCallback.onDmResultInvalid(result);
            }

            LogMgr.exit("");
        }
    }

    /**
     * Dm Callback.
     * DM通信結果の通知
     */
    public interface DmCallback {

        /**
         * DM CallBack:On success.
         * DM通信結果が成功した場合通知する。
         */
        void onDmSuccess();

        /**
         * DM CallBack:On error.
         * DM通信結果が失敗した場合通知する。
         */
        void onDmError(int reason);

        /**
         * DM CallBack:On result valid.
         * 結果チェックが有効な場合通知する。
         */
        void onDmResultValid();

        /**
         * DM CallBack:On result invalid.
         * 結果チェックが無効な場合通知する。
         */
        void onDmResultInvalid(int result);
    }
}
