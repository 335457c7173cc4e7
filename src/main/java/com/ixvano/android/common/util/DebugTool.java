/*
 * Debug helpers that write things to LogMgr.debug: HTTP response headers, view trees, intents and
 * bundles, nested collections, maps and arrays, cursors, DOM nodes, stack traces and byte arrays.
 * Nested structures are walked recursively. indent gives two spaces per depth level, so the log
 * shows the nesting. parseRegConf reads a yes/no flag from a reg.conf file in the app's files
 * directory.
 */
package com.ixvano.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * デバッグ用ユーティリティとなる関数を集めたクラスです。
 */
public class DebugTool {

    // *****************************************************************
    // 定数定義
    // *****************************************************************

    /** OCSP検証スキップ設定のキー名 : {@value} */
    public static final String SKIP_OCSP = "/skip_ocsp";

    // *****************************************************************
    // Function
    // *****************************************************************

    /**
     * HTTP 応答ヘッダーを出力します。
     *
     * @param msg メッセージ
     * @param httpConn HTTP 接続
     */
    public static void dumpResponseHeaders(String msg, HttpURLConnection httpConn) {
        Map<String, List<String>> headers = httpConn.getHeaderFields();
        LogMgr.debug(msg, headers.size());

        for (String key : headers.keySet()) {
            // Only one value per header name is logged through getHeaderField, even when the list
            // from getHeaderFields holds several.
            String value = httpConn.getHeaderField(key);
            LogMgr.debug("  " + key + " = " + value);
        }
    }

    /**
     * ViewGroupの情報を出す。
     *
     * @param view ビュー
     */
    public static void dumpView(View view) {
        dumpView(view, 0);
    }

    /**
     * ViewGroupの情報を出す。
     *
     * @param view ビュー
     * @param depth 何段目なのか
     */
    public static void dumpView(View view, int depth){
        String indent = indent(depth);
        LogMgr.debug(indent + DebugTool.getViewString(view));
        // Depth-first: each child is logged right after its parent, one level deeper, before the
        // parent's next sibling.
        if(view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)view;
            for(int i = 0; i < vg.getChildCount(); i++){
                View child = vg.getChildAt(i);
                dumpView(child, depth + 1);
            }
        }
    }

    /**
     * 段数に応じたインデント（1段につき空白2文字）を作成します。
     * @param depth 段数
     * @return インデント文字列
     */
    public static String indent(int depth){
        // A depth of 3 gives six spaces.
        char[] chars = new char[depth * 2];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    public static String getViewString(final View view){
        StringBuilder builder = new StringBuilder();
        builder.append(view.getClass().getName())
               .append(" [");
        // Any value other than VISIBLE or INVISIBLE is printed as gone.
        switch(view.getVisibility()){
        case View.VISIBLE:
            builder.append("visible");
            break;
        case View.INVISIBLE:
            builder.append("invisible");
            break;
        default:
            builder.append("gone");
        }
        // The checks are independent. A view that is both a TextView and Checkable, such as a
        // CheckBox, shows its text and also shows checked when it is checked.
        if(view instanceof TextView){
            CharSequence text = ((TextView)view).getText();
            builder.append(",text=")
                   .append(text);
        }
        if(view instanceof Checkable){
            boolean b = ((Checkable)view).isChecked();
            if(b){
                builder.append(",checked");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Intent情報を表示します。
     * @param intent インテント
     */
    public static void dumpIntent(Intent intent){
        LogMgr.debug("intent.action = " + intent.getAction());
        LogMgr.debug("intent.data = " + intent.getData());
        LogMgr.debug("intent.type = " + intent.getType());
        LogMgr.debug("intent.package = " + intent.getPackage());
        dumpBundle("intent.extras", intent.getExtras());
    }

    public static void dumpBundle(String msg, Bundle bundle){
        if(bundle == null){
            LogMgr.debug(msg + "is null.");
            return;
        }
        for(String key : bundle.keySet()){
            // Values of any type are joined by string concatenation, so a null value shows as
            // "null".
            Object val = bundle.get(key);
            LogMgr.debug(msg + " " + key + " = " + val);
        }
    }

    /**
     * 任意のオブジェクト情報を表示します。
     * @param object 任意のオブジェクト
     */
    public static void dumpObject(final Object object){
        if(object == null){
            LogMgr.debug("object is null.");
            return;
        }
        dumpObj(object, 0);
    }
    static void dumpObj(final Object obj, final int depth){
        // Collections and arrays log their size, then each element one level deeper. Maps go to
        // dumpMap, and anything else is printed through toString.
        if(obj instanceof Collection){
            Collection col = (Collection)obj;
            LogMgr.debug(indent(depth) + col.getClass() + " " + col.size());
            for(Object o: col){
                dumpObj(o, depth + 1);
            }
        }
        else if(obj instanceof Map){
            Map map = (Map)obj;
            LogMgr.debug(indent(depth) + map.getClass());
            dumpMap(map, depth + 1);
        }
        else if(obj instanceof Object[]){
            Object[] objs = (Object[])obj;
            LogMgr.debug(indent(depth) + objs.length);
            for(Object o: objs){
                dumpObj(o, depth + 1);
            }
        }
        else{
            LogMgr.debug(indent(depth) + obj);
        }
    }

    @SuppressWarnings("unchecked")
    public static void dumpMap(final Map map, final int depth){
        // Raw types let this take maps of any key and value type. The unchecked warning this
        // causes is suppressed above.
        Set<Map.Entry> set = map.entrySet();
        for(Map.Entry entry : set){
            // Collection and Map values get a header line with type and size, then are expanded
            // one level deeper. A Map value recurses here directly. Array values are printed as
            // they are, without expansion.
            if(entry.getValue() instanceof Collection){
                Collection col = (Collection)entry.getValue();
                LogMgr.debug(indent(depth) + entry.getKey() + " = " + col.getClass() + " " + col.size());
                for(Object o: col){
                    dumpObj(o, depth + 1);
                }
            }
            else if(entry.getValue() instanceof Map){
                Map m = (Map)entry.getValue();
                LogMgr.debug(indent(depth) + entry.getKey() + " = " + m.getClass() + " " + m.size());
                dumpMap(m, depth + 1);
            }
            else{
                LogMgr.debug(indent(depth) + entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    /**
     * スタックトレースをログ出力します。
     */
    public static void printStackTrace() {
        StackTraceElement[] elems = new Exception().getStackTrace();
        // Starting at index 2 skips index 0, which is this method, and index 1, which is its
        // direct caller.
        for (int ix = 2; ix < elems.length; ix++) {
            StackTraceElement elem = elems[ix];
            LogMgr.debug("elem :", elem);
        }
    }

    /**
     * Byte配列の16進数変換を行い、表示します。
     * @param bytes バイト配列
     */
    public static void printByteToHex(final byte[] bytes){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < bytes.length; i++){
            String str = String.format("%02X", bytes[i]);
            builder.append("0x")
                   .append(str)
                   .append(",");
            // A space follows every 4 bytes and a newline every 16, so 16 bytes make one line of
            // four groups of four.
            if((i+1) % 4 == 0){
                builder.append(" ");
            }
            if((i+1) % 16 == 0){
                builder.append("\n");
            }
        }
        LogMgr.debug(builder.toString());
    }

    /**
     * カーソルをデバッグ出力します。
     * @param cursor カーソル
     */
    public static void dumpCursor(Cursor cursor) {
        boolean firstLoop = true;
        // moveToFirst starts from the first row whatever the current position, so an empty cursor
        // prints nothing. The cursor is left past the last row.
        for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
            StringBuilder keys = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (int ix = 0; ix < cursor.getColumnCount(); ix++) {
                String nm = cursor.getColumnName(ix);
                // BLOB型(バイナリ)の場合は読み出しエラーとなるため、型チェックする。
                String val;
                if ( cursor.getType(ix) == Cursor.FIELD_TYPE_BLOB ) {
                    val = "(blob)";
                } else {
                    val = cursor.getString(ix);
                }
                // Each entry is preceded by a comma, so both lines begin with one. Column names
                // are logged only once, from the first row.
                keys.append(",");
                values.append(",");
                keys.append(nm);
                values.append(val);
            }
            if (firstLoop) {
                LogMgr.debug("keys : ", keys);
                firstLoop = false;
            }
            LogMgr.debug("values : ", values);
        }
    }

    /**
     * ノード関係を調べます。
     * @param node ノード
     * @param depth 段数
     */
    public static void dumpNode(Node node, int depth) {
        LogMgr.debug(indent(depth) + node.getNodeType() + " "
                + node.getNodeName() + " " + node.getNodeValue());

        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            dumpNode(child, depth + 1);
        }
    }

    /**
     * reg.confからkey部分のy/n部分を取得する。
     * 
     * <p>なお、ファイル形式は次の通り、keyの後に「=」+「y/n」を設定する。<br>
     * 
     * <pre>例
     * /skip_worker=y     … true  
     * /skip_worker=n     … false</pre>
     * 
     * <p>重複して設定されている場合は最後に取得した情報が正となります。
     * @param ctx コンテキスト
     * @param key キー
     * @return true=y、false=n
     */
    public static boolean parseRegConf(Context ctx, String key) {
        LogMgr.enter("parseRegConf(" + key + ")");
        boolean ret = false;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader( ctx.getFilesDir().getPath()+ "/reg.conf" );
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are matched by prefix only. A later matching line overwrites the earlier
                // result, so the last one wins.
                if (line.startsWith(key)) {
                    String[] parts = line.split("=");
                    // A line with no "=", with more than one, or with an empty value after it is
                    // skipped and leaves the previous result. A value of "y" or "Y" gives true,
                    // and any other value gives false.
                    if (parts.length == 2) {
                        if (parts[1].equals("y")) {
                            ret = true;
                            LogMgr.debug("reg.conf" + key + "=y");
                        } else if (parts[1].equals("Y")) {
                            ret = true;
                            LogMgr.debug("reg.conf" + key + "=Y");
                        } else if (parts[1].equals("n")) {
                            ret = false;
                            LogMgr.debug("reg.conf" + key + "=n");
                        } else {
                            ret = false;
                            LogMgr.debug("reg.conf" + key + "=" + parts[1]);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not treated as an error, and the result stays false.
            LogMgr.debug("reg.conf not found.:");
        } catch (Exception e) {
            LogMgr.debug("reg.conf read error.", e);
        } finally {
            // The BufferedReader and the FileReader it wraps are closed separately. Failures while
            // closing are ignored, since the result is already decided.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // 握りつぶしてよい。
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    // 握りつぶしてよい。
                }
            }
        }
        LogMgr.exit("parseRegConf(" + key + "):" +  ret);
        return ret;
    }

}
