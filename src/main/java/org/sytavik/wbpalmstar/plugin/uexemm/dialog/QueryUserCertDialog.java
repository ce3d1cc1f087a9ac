/*
 * Builds its content from layout and view ids looked up by name through EUExUtil, and registers
 * itself as the button's click handler. A click passes the clicked view and the field's current
 * text to the listener the caller set. With none set, a click does nothing, and the dialog does
 * not dismiss itself on a click.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/** Asks for the check code that downloads the user's CA certificate. */
public class QueryUserCertDialog extends Dialog implements View.OnClickListener {
	private EditText mCheckCode;
	private OnDialogButtonClickListener mListener;

	public interface OnDialogButtonClickListener {
		void onDialogButtonClick(View v, String checkCode);
	}

	public QueryUserCertDialog(Context context, int theme) {
		super(context, theme);
		setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
		mCheckCode = (EditText) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_user_cert_code"));
		findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn")).setOnClickListener(this);
	}

	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onDialogButtonClick(v, mCheckCode.getText().toString());
		}
	}
}
