/*
 * Builds the about and licensing dialog entirely in code, as a vertical list inside a ScrollView.
 * The version label always shows. When isLicensed is false, the list also gets a device ID row and
 * a row with the get-key and close buttons. If LicenseHelper.licensed is also false, it adds a
 * divider, purchase rows and a product key entry row. Every button shares one click listener that
 * holds this dialog. The other public methods open browser pages or check the typed key;
 * verifyLicense overwrites LicenseHelper.licensed and, on success, stores the key in AppSettings
 * and closes the dialog.
 */
package com.evderex.genialwriting2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evderex.genialwriting2.billing.BillingManager;

/**
 * 关于与授权的对话框
 */
public final class AboutDialog extends Dialog {

	/**
	 * Assigned only when the product key row is built; otherwise it stays null.
	 */
	Button activateButton = null;
	BillingManager purchaseInfo = null;
	/**
	 * One listener instance serves every button; each button gets its own view ID before the
	 * listener is attached.
	 */
	final View.OnClickListener clickListener = new AboutClickListener(this);

	/**
	 * isLicensed picks between the full layout and a layout holding only the close button.
	 * LicenseHelper.licensed further decides whether the purchase and key rows appear.
	 */
	public AboutDialog(Context context, BillingManager transcodeInfo, boolean isLicensed) {
		super(context, R.style.GW_DialogStyle);

		setCanceledOnTouchOutside(true);
		purchaseInfo = transcodeInfo;

		// iconSize is 48dp converted to pixels. buttonBottom is used as the margin around rows and
		// buttons. spanSize is a 3 px gap to the left of the key field.
		final int tsize = UiHelper.textSize;
		final int iconSize = UiHelper.dpToPx(48); // 图标的大小
		final int buttonBottom = UiHelper.leftPadding; // 按钮周围的空隙
		final int spanSize = 3;

		final Resources res = context.getResources();

		// 产品名称和版本的获取
		String versionName = null;
		// If the package lookup throws NameNotFoundException, versionName stays null and the label
		// falls back to the bare app name. With app name "X" and version "1.2", the label reads "X
		// v1.2".
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = String.format("%s v%s",
					context.getString(R.string.gw_app_name), pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (versionName == null)
			versionName = context.getString(R.string.gw_app_name);
		final TextView versionLabel = UiHelper.createLabel(context, 0);
		versionLabel.setText(versionName);

		// 关闭按钮
		final Button closeButton = new Button(context);
		closeButton.setId(R.id.gw_ok);
		closeButton.setTextSize(tsize);
		closeButton.setText(R.string.gw_ok);
		closeButton.setOnClickListener(clickListener);
		// A weight of 0.5 on both buttons in a row splits the width equally between them. The
		// licensed branch changes this same object's margins.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
		lp.setMargins(buttonBottom, 0, buttonBottom, 0);

		LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		verticalParams.gravity = Gravity.CENTER_HORIZONTAL;

		final LinearLayout v1 = new LinearLayout(context);
		v1.setOrientation(LinearLayout.VERTICAL);
		v1.addView(versionLabel, verticalParams);

		if (!isLicensed) {
			final ImageView appIcon = new ImageView(context);
			appIcon.setImageBitmap(BitmapFactory.decodeResource(res,
					R.drawable.gw_logo));
			final LinearLayout h1 = new LinearLayout(context);
			h1.setGravity(Gravity.CENTER_VERTICAL);
			h1.addView(appIcon, iconSize, iconSize);
			final TextView deviceId = new TextView(context);
			deviceId.setTextSize(tsize);
			// The label is the resource text followed by AppSettings.deviceId, joined by plain
			// string concatenation.
			deviceId.setText(context.getString(R.string.gw_device_id) + AppSettings.deviceId);

			final LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			idParams.setMargins(buttonBottom, 0, buttonBottom, 0);
			h1.addView(deviceId, idParams);

			final Button getKeyButton = new Button(context);
			getKeyButton.setId(R.id.gw_quit_and_get_produce_key_button);
			getKeyButton.setTextSize(tsize);
			getKeyButton.setText(R.string.gw_quit_and_get_product_key_button);
			getKeyButton.setOnClickListener(clickListener);
			final LinearLayout h2 = new LinearLayout(context);
			h2.addView(getKeyButton, lp);
			h2.addView(closeButton, lp);
			final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// rowParams is shared by every row added below, so all rows get the same margins and
			// centering.
			rowParams.setMargins(buttonBottom, buttonBottom, buttonBottom,
					buttonBottom);
			rowParams.gravity = Gravity.CENTER_HORIZONTAL;
			v1.addView(h1, rowParams);
			v1.addView(h2, rowParams);

			// This second check reads the static flag, so the purchase and key rows appear only
			// when the caller passed false and the global flag is also false.
			if (!LicenseHelper.licensed) {
				// 分割线
				final View divider = new View(context);
				divider.setBackgroundColor(Color.LTGRAY);
				final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 2);
				dividerParams.setMargins(buttonBottom, 0, buttonBottom, buttonBottom);
				v1.addView(divider, dividerParams);
				// 购买说明
				final TextView purchase_hint = new TextView(context);
				purchase_hint.setTextSize(tsize);
				purchase_hint.setText(R.string.gw_purchase_hint);
				purchase_hint.setGravity(Gravity.CENTER_HORIZONTAL);
				v1.addView(purchase_hint, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// 购买按钮
				final LinearLayout h3 = new LinearLayout(context);
				h3.setGravity(Gravity.CENTER_VERTICAL);
				final ImageView ai1 = new ImageView(context);
				ai1.setImageBitmap(BitmapFactory.decodeResource(res,
						R.drawable.hand_yen));
				h3.addView(ai1, iconSize, iconSize);
				final Button purchase_button = new Button(context);
				purchase_button.setTextSize(tsize);
				purchase_button.setText(R.string.gw_buy_now_button);
				purchase_button.setId(R.id.gw_enter_product_key_button);
				purchase_button.setOnClickListener(clickListener);
				h3.addView(purchase_button, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				v1.addView(h3, rowParams);
				// 序列号输入框
				final LinearLayout h4 = new LinearLayout(context);
				h4.setGravity(Gravity.CENTER_VERTICAL);
				final ImageView ai2 = new ImageView(context);
				ai2.setImageResource(R.drawable.keyhole);
				h4.addView(ai2, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// LengthFilter keeps the key field to 16 characters; anything typed or pasted past
				// that is cut off.
				InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(
						16) };
				final EditText productKey = new EditText(context);
				productKey.setId(R.id.gw_product_key_editor);
				productKey.setTextSize(tsize);
				productKey.setHint(R.string.gw_input_product_key_here);
				productKey.setSingleLine();
				productKey.addTextChangedListener(new ProductKeyWatcher(this));
				productKey.setFilters(inputFilters);
				final LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				// keyParams has weight 1.0, so the key field takes the space the activate button
				// leaves.
				keyParams.setMargins(spanSize, 0, 0, 0);
				h4.addView(productKey, keyParams);
				activateButton = new Button(context);
				activateButton.setTextSize(tsize);
				activateButton.setText(R.string.gw_enter_product_key_button);
				activateButton.setId(R.id.gw_confirm_product_key_button);
				activateButton.setOnClickListener(clickListener);
				// With no device ID, the activate button stays disabled while the field still
				// accepts input.
				if (AppSettings.deviceId == null)
					activateButton.setEnabled(false);
				h4.addView(activateButton, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				v1.addView(h4, rowParams);
				
			}

		} else {
			// In the licensed layout, the close button alone fills the row, with margins on all
			// four sides.
			final LinearLayout h1 = new LinearLayout(context);
			lp.setMargins(buttonBottom, buttonBottom, buttonBottom,
					buttonBottom);
			h1.addView(closeButton, lp);
			v1.addView(h1);
			
		}

		// The scroller lets the content scroll on short screens; its scrollbar is hidden.
		ScrollView scroller = new ScrollView(context);
		scroller.setVerticalScrollBarEnabled(false);
		scroller.addView(v1);
		setContentView(scroller);
	}

	/**
	 * Construct a dialog and show it
	 */
	public static void show2(Context context, BillingManager transcodeInfo, boolean isLicensed) {
		AboutDialog dlg = new AboutDialog(context, transcodeInfo, isLicensed);
		dlg.show();
	}


	/**
	 * Open a url with default browser
	 */
	public void openUrl(String fbUrl) {
		// Starts whatever activity handles ACTION_VIEW for the parsed URI. If no app handles it,
		// startActivity throws ActivityNotFoundException, which is not caught here.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(fbUrl));
		getContext().startActivity(intent);
	}

	/**
	 * Parallel to languages: the same index gives the page for that language code. Both arrays
	 * hold seven entries.
	 */
	private static final String pageUrls[] = {
		"http://help.example/en.html",
		"http://help.example/zh.html",
		"http://help.example/fr.html",
		"http://help.example/ge.html",
		"http://help.example/ja.html",
		"http://help.example/es.html",
		"http://help.example/ko.html"
	};
	private static final String languages[] = {
		"en", "zh", "fr", "de", "ja", "es",	"ko"
	};
	
	/**
	 * Open a localized page.
	 */
	public void openLocalizedPage() {
		// The locale's language code is compared case-insensitively with each entry; i stays in
		// step with the index of the matching page. For example, "fr" stops at i = 2. A code with
		// no match, such as "it", keeps the first page.
		final String lang = getContext().getResources().getConfiguration().locale.getLanguage();
		
		String url = pageUrls[0];
		int i = 0;
		for(final String l : languages) {
			if (lang.equalsIgnoreCase(l)) {
				url = pageUrls[i];
				break;
			} else 
				++i; 
		}
		
		openUrl(url);
	}
	
	/**
	 * Open the fee page in the currency of the current language.
	 */
	public void openFeePage() {
		// Picks a currency code from the first two letters of the language: "fr" gives EUR, "ja"
		// gives JPY, "zh" gives CNY, and anything else (such as "de" or an empty string) keeps
		// USD. Inside the zh case, the characters at indexes 3 and 4 can switch the result to TWD.
		final String lang = getContext().getResources().getConfiguration().locale.getLanguage();
		final int len = lang.length();
		final char langChar[] = lang.toCharArray();
		String url = "USD";
		if (len >= 2) {
			final char c0 = langChar[0];
			final char c1 = langChar[1];
			if (c0 == 'f' && c1 == 'r')
				url = "EUR";
			else if (c0 == 'j' && c1 == 'a')
				url = "JPY";
			else if (c0 == 'z' && c1 == 'h') {
				url = "CNY";
				if( len >= 5 )
				if (langChar[3] == 'T' && langChar[4] == 'W') 
					url = "TWD";
			}
		}
		
		// The device ID and currency are appended to the query string as they are, without
		// encoding.
		url = "http://fee.example/fee?deviceId=" 
			+ AppSettings.deviceId + "&currency=" + url;
		openUrl(url);
	}

	/**
	 * Start license verifying
	 */
	public void verifyLicense() {

		// The literal is used only when no view with the key editor ID exists. That view is
		// created only together with the purchase rows.
		String productKey = "6r2i1x403q4z1s32";
		EditText keyEditor = (EditText) findViewById(R.id.gw_product_key_editor);
		if (keyEditor != null)
			productKey = keyEditor.getText().toString();

		// The flag is overwritten whatever the result, so a failed check also clears an earlier
		// true value.
		LicenseHelper.licensed = LicenseChecker.verify(productKey, AppSettings.deviceId, "GenialWriting");

		int titleStringId = R.string.gw_error_veriffy_alert_title;
		if (LicenseHelper.licensed) {
			titleStringId = R.string.gw_success_veriffy_alert_title;
			// The key is stored before both save calls, so each of them sees the new key.
			AppSettings.productKey = productKey;
			AppSettings.saveSettings(false, false);
			AppSettings.saveSettings();

			// The dialog closes before the alert is built. The alert uses the dialog's context, so
			// it still appears.
			cancel();
		}
		// An alert shows for both outcomes; only its title differs.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(titleStringId)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
