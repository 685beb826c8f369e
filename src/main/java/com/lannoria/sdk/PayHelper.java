/*
 * Lazily created singleton that shows the payment confirmation dialog. It builds a LannoRiaDialog
 * from the dialog_pay layout and fills in the subject, the price with a yuan suffix and the app
 * icon. A tips line is shown only for non-empty tips. An optional "more payment" button closes
 * this dialog before calling its listener.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.BaseHelper;
import com.lannoria.sdk.game.LannoRiaDialog;

/**
 * 支付确认框
 */
public class PayHelper {

	private static PayHelper sInstance;

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PayHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PayHelper();
		}
		return sInstance;
	}

	/**
	 * @param morePayListener 为空时不显示“更多支付方式”按钮
	 */
	public void showPayDialog(Context context, PayOrderInfo payInfo,
			DialogInterface.OnClickListener confirmListener,
			final View.OnClickListener morePayListener, String tips) {
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setLayoutResID(R.layout.dialog_pay);
		builder.setTitle(context.getString(R.string.pay_title));
		builder.setPositiveButton(R.string.ensure, confirmListener);
		// create() has already set the content view, so the lookups below work before show.
		final LannoRiaDialog dialog = builder.create();

		((TextView) dialog.findViewById(R.id.tv_description)).setText(payInfo.subject);
		((TextView) dialog.findViewById(R.id.tv_fee)).setText(payInfo.price + "元");
		((ImageView) dialog.findViewById(R.id.iv_icon)).setImageDrawable(BaseHelper.getAppIcon());
		// With null or empty tips, the tips view keeps the layout's own visibility.
		if (!TextUtils.isEmpty(tips)) {
			TextView tvTips = (TextView) dialog.findViewById(R.id.tv_tips);
			tvTips.setText(tips);
			tvTips.setVisibility(View.VISIBLE);
		}
		if (morePayListener != null) {
			View morePay = dialog.findViewById(R.id.btn_goto_more_pay);
			morePay.setVisibility(View.VISIBLE);
			morePay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses first, so the listener runs with this dialog already closed.
					dialog.dismiss();
					morePayListener.onClick(v);
				}
			});
		}
		dialog.show();
	}
}
