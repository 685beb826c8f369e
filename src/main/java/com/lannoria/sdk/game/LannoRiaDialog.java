/*
 * Dialog built through Builder, which collects a title, message, hint, extra content view, up to
 * three buttons and a corner close button. create() applies them to the chosen layout, skipping
 * any id the layout lacks, so layouts such as dialog_pay can leave parts out. Text views with
 * empty text are hidden. A button click calls its listener with the matching DialogInterface
 * constant, then dismisses unless dismissable is false. By default the close button cancels, which
 * fires the OnCancelListener.
 */
package com.lannoria.sdk.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lannoria.sdk.R;

/**
 * SDK 通用对话框：标题、内容、提示、自定义视图、至多三个按钮和右上角关闭按钮
 */
public class LannoRiaDialog extends Dialog {

	public LannoRiaDialog(Context context) {
		super(context);
	}

	public static class Builder {
		/**
		 * Slot index 0 is positive, 1 is negative and 2 is neutral; the three arrays below use the
		 * same indexing.
		 */
		private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3 };

		private Context context;
		private int layoutResID = R.layout.dialog_game;
		private String title;
		private CharSequence message;
		private String messageHint;
		private View contentView;
		private CharSequence[] buttonTexts = new CharSequence[3];
		private DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
		/**
		 * Records which slots were set, so a button given null text and a null listener is still
		 * shown.
		 */
		private boolean[] buttonSet = new boolean[3];
		/**
		 * Defaults: the close button is shown, the dialog is cancelable and button clicks dismiss
		 * it.
		 */
		private boolean cancelButtonVisible = true;
		private View.OnClickListener cancelButtonListener;
		private boolean cancelable = true;
		private boolean dismissable = true;
		private DialogInterface.OnCancelListener onCancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLayoutResID(int layoutResID) {
			this.layoutResID = layoutResID;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessageHint(String messageHint) {
			this.messageHint = messageHint;
			return this;
		}

		public Builder setView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			// getText keeps any styling from the string resource.
			return setButton(0, context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, context.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		/**
		 * Setting the same slot twice replaces the earlier text and listener.
		 */
		private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			buttonListeners[index] = listener;
			buttonSet[index] = true;
			return this;
		}

		public Builder setCancelButtonVisibility(boolean visible) {
			this.cancelButtonVisible = visible;
			return this;
		}

		public Builder setCancelButtonListener(View.OnClickListener listener) {
			this.cancelButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * 点击按钮后是否关闭对话框
		 */
		public Builder setDismissable(boolean dismissable) {
			this.dismissable = dismissable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.onCancelListener = listener;
			return this;
		}

		public LannoRiaDialog create() {
			final LannoRiaDialog dialog = new LannoRiaDialog(context);
			// FEATURE_NO_TITLE must be requested before setContentView, which is why these calls
			// come in this order.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(layoutResID);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(onCancelListener);

			// Each of these views is hidden when its text is null or empty; for example, with no
			// hint set, message_hint becomes GONE.
			setText(dialog.findViewById(R.id.tv_title), title);
			setText(dialog.findViewById(R.id.message), message);
			setText(dialog.findViewById(R.id.message_hint), messageHint);

			ViewGroup contentPanel = (ViewGroup) dialog.findViewById(R.id.dialog_content_view);
			// The extra view is added only if the layout has dialog_content_view; otherwise it is
			// dropped.
			if (contentPanel != null && contentView != null) {
				contentPanel.addView(contentView);
			}

			for (int i = 0; i < BUTTON_IDS.length; i++) {
				TextView button = (TextView) dialog.findViewById(BUTTON_IDS[i]);
				// Slots that were never set keep the layout's default visibility and get no click
				// handler.
				if (button == null || !buttonSet[i]) {
					continue;
				}
				// 文字为空时保留布局中的文字
				if (!TextUtils.isEmpty(buttonTexts[i])) {
					button.setText(buttonTexts[i]);
				}
				button.setVisibility(View.VISIBLE);
				// For example, i = 1 maps to DialogInterface.BUTTON_NEGATIVE.
				final int which = i == 0 ? DialogInterface.BUTTON_POSITIVE
						: i == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						// A button without a listener always dismisses, even when dismissable is
						// false. With a listener and dismissable false, closing is left to the
						// listener.
						if (dismissable || listener == null) {
							dialog.dismiss();
						}
					}
				});
			}

			View cancelButton = dialog.findViewById(R.id.btn_finish);
			if (cancelButton != null) {
				cancelButton.setVisibility(cancelButtonVisible ? View.VISIBLE : View.GONE);
				// A custom listener replaces the default entirely, so it gets neither an automatic
				// close nor an OnCancelListener call.
				cancelButton.setOnClickListener(cancelButtonListener != null ? cancelButtonListener
						: new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// cancel() rather than dismiss(), so the OnCancelListener set in
								// create() runs.
								dialog.cancel();
							}
						});
			}
			return dialog;
		}

		private static void setText(View view, CharSequence text) {
			if (view == null) {
				return;
			}
			// TextUtils.isEmpty treats null and "" alike; the cast requires every view passed in
			// to be a TextView.
			if (TextUtils.isEmpty(text)) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
}
