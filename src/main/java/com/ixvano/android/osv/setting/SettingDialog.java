/*
 * A title-less dialog built from the setting_dialog layout, in which callers fill in the
 * description text and attach handlers to the confirm and cancel buttons.
 */
package com.ixvano.android.osv.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;

/** Setting Dialog(Dialog表示項目を切り替えるためのもの) */
public class SettingDialog extends Dialog {
	/**
	 * コンストラクター
	 *
	 * @param context context
	 */
	public SettingDialog(Context context) {
		super(context);

		// 標準のタイトルバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout is set in the constructor, so the setters below can find their views at any
		// point after construction.
		setContentView(R.layout.setting_dialog);
	}

	/**
	 * 本文をセットする
	 *
	 * @param descriptionId 本文のリソースID
	 */
	public void updateTitleAndDescription(int descriptionId) {
		LogMgr.debug("called.");
		TextView text = findViewById(R.id.textView_description);
		// Only the description view changes. descriptionId must be a string resource id, because
		// setText(int) looks it up as one.
		text.setText(descriptionId);
	}
	
	/**
	 * 確定ボタンにリスナーをセット
	 *
	 * @param listener OKボタンクリックリスナー
	 */
	public void setOnOKClickListener(View.OnClickListener listener) {
		LogMgr.debug("called.");
		Button ok = findViewById(R.id.confirmButton);
		ok.setOnClickListener(listener);
	}

	/**
	 * cancelボタンにリスナーをセット
	 *
	 * @param listener Cancelボタンリスナー
	 */
	public void setOnCancelClickListener(View.OnClickListener listener) {
		LogMgr.debug("called.");
		Button cancel = findViewById(R.id.cancelButton);
		cancel.setOnClickListener(listener);
	}
}
