/*
 * Drives the app's screens and status bar notifications into chosen states when a custom broadcast
 * arrives. setup registers a receiver for one test action behind a permission. onReceive passes
 * matching intents to doTest and writes any exception to the debug log. doTest resets shared
 * Settings (session type and a fresh PackageInfo), maps the string extra "param" to an internal
 * case number, and uses that number to pick one action: a StatusBarManager call, a fragment handed
 * to ProcessingUIHelper and brought to the front, an activity start, or a toast. All state goes
 * through singletons, so whatever a test writes into Settings remains there after doTest returns.
 */
package com.ixvano.android.osv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.setting.OpenSourceLicenseActivity;
import com.ixvano.android.osv.setting.PackageInfo;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.ConfirmDownloadOptionalFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledDownloadFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledDownloadTimeModificationFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledInstallFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateAtTimeComeFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateNowFragment;
import com.ixvano.android.osv.ui.ConnectingFragment;
import com.ixvano.android.osv.ui.DownloadGrantedFragment;
import com.ixvano.android.osv.ui.DownloadProgressFragment;
import com.ixvano.android.osv.ui.InstallProgressFragment;
import com.ixvano.android.osv.ui.RebootWaitingFragment;
import com.ixvano.android.osv.ui.ScheduledInstallTimeModificationFragment;
import com.ixvano.android.osv.ui.UIFactory;

import java.util.Date;

/**
 * テスト用Receiver
 *
 */
public class TestActionReceiver extends BroadcastReceiver {
    /**
     * コンストラクタ
     */
    public TestActionReceiver() {
    }

    /**
     * セットアップ
     * @param context
     */
    public static void setup(final Context context) {
        // Each call builds a new receiver instance and keeps no reference to it, so this code
        // never unregisters it. Calling setup twice registers two receivers, and each test
        // broadcast is then handled by both.
        LogMgr.debug("called.", context);
        // The filter holds a single action, the same literal that onReceive compares against, so
        // the two strings must be changed together or no broadcast will reach doTest.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixvano.android.osv.intent.action.TEST");
        // Only apps signed with this app's key may send the test actions.
        context.registerReceiver(new TestActionReceiver(), filter,
                context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // getAction can return null for an intent without an action. The comparison below puts the
        // literal first, so a null action is simply ignored and does not throw.
        String action = intent.getAction();
        LogMgr.debug("called. " + action);
        if("com.ixvano.android.osv.intent.action.TEST".equals(action)) {
            // Any exception from doTest ends up here and is only logged at debug level, so a
            // malformed test broadcast never propagates out of onReceive. This includes the
            // NullPointerException raised when the intent carries no "param" extra and the string
            // switch receives null.
            try {
                doTest(context, intent);
            } catch (Exception e) {
                LogMgr.debug("", e);
            }
        }
    }

    /**
     * テスト処理
     * @param context コンテキスト
     * @param intent テストパラメータ
     * @throws Exception
     */
    void doTest(final Context context, final Intent intent) throws Exception {
        // The work happens in two stages: the first switch turns the "param" text into an int, and
        // the second switch on that int performs the action. Example: param "s4-1" gives num 23,
        // which shows a ConfirmDownloadOptionalFragment built from jpTag and 16777216. A new test
        // needs an entry in both switches.
        String param;
        param = intent.getStringExtra("param");
        LogMgr.debug("param", param);
        // -1 stays in place for "none" and for any text the first switch does not list. No case of
        // the second switch matches -1, so such broadcasts only apply the common settings below.
        int num = -1;
        // jpTag is the HTML-marked text for the download confirmation cases. It is built piece by
        // piece from a heading, a <BR> line break, the download confirmation message and an anchor
        // element, so the receiving fragment is given markup rather than plain text.
        String jpTag = "18S結合試験";
        jpTag += " S4";
        jpTag += " <BR>";
        jpTag += "ダウンロード確認メッセージ";
        jpTag += " ";
        jpTag += " <a href=\"http://www.google.co.jp/\">";
        jpTag += "Google";
        jpTag += "</a>";

        // titleJpTag has the same shape as jpTag but carries the install confirmation wording.
        // Only the ConfirmUpdateNowFragment cases use it.
        String titleJpTag = "18S結合試験";
        titleJpTag += " S41";
        titleJpTag += " <BR>";
        titleJpTag += "インストール確認メッセージ";
        titleJpTag += " ";
        titleJpTag += " <a href=\"http://www.google.co.jp/\">";
        titleJpTag += "Google";
        titleJpTag += "</a>";



        // 共通の初期設定
        Settings.getInstance().setSessionType(Constants.SessionType.OSV);
        // On every call a new PackageInfo is stored, read back, given the allowed bearer "1111"
        // and stored again. Each test therefore starts from a freshly created PackageInfo rather
        // than one left behind by an earlier broadcast.
        Settings.getInstance().setPackageInfo(new PackageInfo());
        // The instance read back here stays in packageInfo for the rest of the method. Cases 28
        // and 29 change its bearer and store it once more.
        PackageInfo packageInfo = Settings.getInstance().getPackageInfo();
        packageInfo.setAllowedBearer("1111");
        Settings.getInstance().setPackageInfo(packageInfo);
        // A String switch matches exactly and is case-sensitive, so "S4" or "s4 " match nothing
        // and leave num at -1. A null param throws here before any case is tested, and the
        // exception is caught in onReceive.
        switch(param) {
        // "none" is listed explicitly but changes nothing. It still runs the common Settings setup
        // above and then shows nothing.
        case "none":
            break;
        case "n1a":
            num = 1;
            break;
        case "n2":
            num = 3;
            break;
        case "n3":
            num = 4;
            break;
        case "n4a":
            num = 5;
            break;
        case "n4b":
            num = 6;
            break;
        case "n7":
            num = 7;
            break;
        case "n7err":
            num = 8;
            break;
        case "n8":
            num = 9;
            break;
        case "n9":
            num = 10;
            break;
        case "n10":
            num = 11;
            break;
        case "n11":
            num = 12;
            break;
        case "n14":
            num = 13;
            break;
        // "n15" maps to 2, breaking the otherwise ascending order of the "n" entries. Its action
        // is the case 2 StatusBarManager call below, so the two switches stay paired by number,
        // not by position.
        case "n15":
            num = 2;
            break;
        case "n16":
            num = 14;
            break;
        case "n17":
            num = 15;
            break;
        case "n18":
            num = 16;
            break;
        case "n19":
            num = 17;
            break;
        case "n20":
            num = 18;
            break;
        case "n21":
            num = 19;
            break;
        case "n22":
            num = 20;
            break;
        // From here the "s" entries map to numbers 21 and up. In the second switch these are
        // mostly fragment, activity or toast actions, while the "n" entries above lead to
        // StatusBarManager calls.
        case "s3":
            num = 21;
            break;
        case "s4":
            num = 22;
            break;
        case "s4-1":
            num = 23;
            break;
        case "s4-2":
            num = 24;
            break;
        case "s4-3":
            num = 25;
            break;
        case "s4-4":
            num = 26;
            break;
        case "s4-5":
            num = 27;
            break;
        case "s4-6":
            num = 28;
            break;
        case "s4-7":
            num = 29;
            break;
        case "s4-8":
            num = 30;
            break;
        case "s4-10":
            num = 31;
            break;
        case "s4-12":
            num = 32;
            break;
        case "s4-13":
            num = 33;
            break;
        case "s4-14":
            num = 34;
            break;
        case "s4-15":
            num = 35;
            break;
        case "s4-16":
            num = 36;
            break;
        case "s4-17":
            num = 37;
            break;
        case "s4-18":
            num = 38;
            break;
        case "s5":
            num = 39;
            break;
        case "s9":
            num = 40;
            break;
        case "s11":
            num = 41;
            break;
        case "s12":
            num = 42;
            break;
        case "s16":
            num = 43;
            break;
        case "s18":
            num = 44;
            break;
        case "s20":
            num = 45;
            break;
        case "s23":
            num = 46;
            break;
        case "s24-1":
            num = 47;
            break;
        case "s24-2":
            num = 48;
            break;
        case "s24-3":
            num = 49;
            break;
        case "s24-4":
            num = 50;
            break;
        case "s24-6":
            num = 51;
            break;
        case "s24-8":
            num = 52;
            break;
        case "s24-9":
            num = 53;
            break;
        case "s24-10":
            num = 54;
            break;
        case "s26":
            num = 55;
            break;
        case "s28":
            num = 56;
            break;
        case "s35":
            num = 57;
            break;
        case "s41":
            num = 58;
            break;
        case "s41-1":
            num = 59;
            break;
        case "s41-3":
            num = 60;
            break;
        case "s41-4":
            num = 61;
            break;
        case "s41-5":
            num = 62;
            break;
        case "s41-6":
            num = 63;
            break;
        case "s41-8":
            num = 64;
            break;
        case "s41-11":
            num = 65;
            break;
        case "s41-12":
            num = 66;
            break;
        case "s41-14":
            num = 67;
            break;
        case "s41-15":
            num = 68;
            break;
        case "s41-16":
            num = 69;
            break;
        case "s41-17":
            num = 70;
            break;
        case "s41-18":
            num = 71;
            break;
        case "s42":
            num = 72;
            break;
        case "s43":
            num = 73;
            break;
        case "s54":
            num = 74;
            break;
        case "s56":
            num = 75;
            break;
        case "s58":
            num = 76;
            break;
        case "s59":
            num = 77;
            break;
        case "s60":
            num = 78;
            break;
        case "s61":
            num = 79;
            break;
        case "s62":
            num = 80;
            break;
        case "s63-1":
            num = 81;
            break;
        case "s63-2":
            num = 82;
            break;
        case "s64":
            num = 83;
            break;
        // "T2" and "delete" come last. Their numbers 84 and 85 show a time toast and clear all
        // notifications.
        case "T2":
            num = 84;
            break;
        case "delete":
            num = 85;
            break;
        }
        // This switch has no default branch, so a number without a matching case ends the method
        // with no further effect.
        switch(num) {
        // Cases 1 to 20 each make one StatusBarManager call named like the param text that
        // produced the number. Example: "n4a" becomes 5, which calls n4a().
        case 1:
            // アイコン表示
            StatusBarManager.getInstance().n1a();
            break;
        case 2:
            // アイコン表示
            StatusBarManager.getInstance().n15();
            break;
        case 3:
            // アイコン表示
            StatusBarManager.getInstance().n2();
            break;
        case 4:
            // アイコン表示
            StatusBarManager.getInstance().n3();
            break;
        case 5:
            // アイコン表示
            StatusBarManager.getInstance().n4a();
            break;
        case 6:
            // アイコン表示
            StatusBarManager.getInstance().n4b();
            break;
        case 9:
            // アイコン表示
            StatusBarManager.getInstance().n8();
            break;
        case 10:
            // アイコン表示
            StatusBarManager.getInstance().n9(134217728);
            break;
        case 11:
            // アイコン表示
            StatusBarManager.getInstance().n10();
            break;
        case 12:
            // アイコン表示
            Settings.getInstance().setInstallStartTime(new Date().getTime());
            StatusBarManager.getInstance().n11();
            break;
        case 13:
            // アイコン表示
            StatusBarManager.getInstance().n14();
            break;
        case 14:
            // アイコン表示
            Settings.getInstance().setDownloadTime(new Date().getTime());
            StatusBarManager.getInstance().n16();
            break;
        case 15:
            StatusBarManager.getInstance().n17();
            break;
        case 16:
            StatusBarManager.getInstance().n18();
            break;
        case 17:
            StatusBarManager.getInstance().n19();
            break;
        case 18:
            StatusBarManager.getInstance().n20();
            break;
        case 19:
            StatusBarManager.getInstance().n21();
            break;
        case 20:
            StatusBarManager.getInstance().n22();
            break;
        case 21:
            // メッセージ表示
            ProcessingUIHelper.getInstance().setFragment(new ConnectingFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 22:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, -1));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 23:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 16777216));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 24:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 33554432));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 25:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 524288));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 26:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 65536));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 27:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 16384));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 28:
            // 確認
            packageInfo.setAllowedBearer("11111111");
            Settings.getInstance().setPackageInfo(packageInfo);
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 14680064));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 29:
            // 確認
            packageInfo.setAllowedBearer("00100000");
            Settings.getInstance().setPackageInfo(packageInfo);
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 14680064));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 30:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 131072));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 31:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 262145));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 32:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 268435456));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 33:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 100663296));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 34:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 1610612736));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 35:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 1));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 36:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 251658240));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 37:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 100));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 38:
            // 確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmDownloadOptionalFragment().
                    setDownloadTextReason(jpTag, 32768));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 39:
            // ダウンロード中
            ProcessingUIHelper.getInstance().setFragment(new DownloadProgressFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 40:
            // ダウンロード確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmScheduledDownloadFragment().
                    setDownloadTime(new Date().getTime()));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 41:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmScheduledInstallFragment().
                    setInstallTime(new Date().getTime()));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 42:
            // 時刻変更
            ProcessingUIHelper.getInstance().setFragment(new ScheduledInstallTimeModificationFragment().
                    setInstallTime(new Date().getTime()));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 43:
            // 即時後アップデート確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateAtTimeComeFragment().setUpdateTime("10"));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 44:
            // 最新ソフトウェア
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createOsvNotNeededFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 45:
            // インストール開始
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createInstallingFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 47:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(524288));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 48:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(65536));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 49:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(16384));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 50:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(131072));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 51:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(262145));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 52:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(2048));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 53:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(32768));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 54:
            // 更新エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createUpdateErrorMessageFragment(100));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 55:
            // OSV再試行
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createOsvRetryFumoFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 56:
            // OSVあとで再開
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createOsvRetryFumoLater());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 57:
            // エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createErrorMessageFragment(32768));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 58:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, -1));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 59:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 16777216));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 60:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 524288));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 61:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 65536));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 62:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 16384));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 63:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 131072));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 64:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 262145));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 65:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 134217728));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 66:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 2));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 67:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 8));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 68:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, 1));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 69:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, -536870912));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 70:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag, -268435456));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 71:
            // インストール確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmUpdateNowFragment().
                    setInstallMessageReason(titleJpTag,
                            100));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 72:
            // Case 72 only writes a debug log line; no screen or notification changes.
            LogMgr.debug("設定メニューから");
            break;
        case 74:
            // パーミッション
            ProcessingUIHelper.getInstance().setFragment(new PermissionManager.PermissionFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 75:
            // パーミッション
            ProcessingUIHelper.getInstance().setFragment(new DownloadGrantedFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 76:
            // エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createErrorMessageFragment(-536870912));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 77:
            // Unlike the fragment cases, this case starts OpenSourceLicenseActivity directly with
            // the receiver's context instead of going through ProcessingUIHelper.
            Intent intentOpenSourceLicense = new Intent(context, OpenSourceLicenseActivity.class);
            context.startActivity(intentOpenSourceLicense);
            break;
        case 78:
            // The existing-package-path screen is produced by UIFactory with no arguments and
            // shown through the usual setFragment then foregroundActivity order.
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createExistsPackagePathFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 79:
            // ダウンロード確認
            ProcessingUIHelper.getInstance().setFragment(new ConfirmScheduledDownloadTimeModificationFragment().
                    setDownloadTime(new Date().getTime()));
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 80:
            // エラー
            ProcessingUIHelper.getInstance().setFragment(UIFactory.createPackageErrorFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 81:
            // インストール中
            InstallProgressFragment installingFragment = new InstallProgressFragment();
            // Cases 81 and 82 use the same InstallProgressFragment class and the same int 50. They
            // differ only in the IplUpdateStatusConstants value passed to setStatus, INSTALLING
            // here and FINALIZING in case 82.
            installingFragment.setStatus(Ipl.IplUpdateStatusConstants.INSTALLING, 50);
            ProcessingUIHelper.getInstance().setFragment(installingFragment);
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 82:
            // インストール中
            InstallProgressFragment finalizingFragment = new InstallProgressFragment();
            finalizingFragment.setStatus(Ipl.IplUpdateStatusConstants.FINALIZING, 50);
            ProcessingUIHelper.getInstance().setFragment(finalizingFragment);
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 83:
            // 再起動処理
            ProcessingUIHelper.getInstance().setFragment(new RebootWaitingFragment());
            ProcessingUIHelper.getInstance().foregroundActivity();
            break;
        case 84:
            // 時刻
            UIFactory.showUpdateScheduledTimeToast(context, new Date().getTime());
            break;
        case 85:
            // アイコン削除
            StatusBarManager.getInstance().deleteAllNotification();
            break;
        }
    }
}
