/*
 * Gives each update flow a shared CommonField holding the connection URL, request type and session
 * type. start() runs setup(), which looks the field up under the data map key "field" and creates
 * and stores one when it is absent, so flows that share one data map see the same instance.
 */
package com.ixvano.android.osv.controller.common;

import androidx.annotation.NonNull;

import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.controller.SwupFlow;

/**
 * 共通フロー
 */
public class CommonFlow extends SwupFlow {

    /** 接続先情報 */
    public static class CommonField {
        /** 接続先URL */
        public String url = "";
        /** リクエストタイプ */
        public Constants.RequestType requestType ;
        /** セッションタイプ */
        public Constants.SessionType sessionType;

        @Override @NonNull public String toString() {
            return "[" + requestType + ", " + sessionType + "]";
        }
    }

    /**
     * Null until setup() runs, so a subclass that overrides start() must still reach setup()
     * before reading it.
     */
    protected CommonField field;


    /** セットアップ(共通フィールドを初期化) */
    protected void setup() {

        // DataMapから共通フィールドを取得
        CommonField cf = (CommonField) getDataMap().get("field");
        // ない場合は、新規にインスタンス化
        if (cf == null) {
            cf = new CommonField();
            getDataMap().put("field", cf);
        }
        field = cf;
    }

    @Override
    public void start() {

        // セットアップ
        setup();
    }
}
