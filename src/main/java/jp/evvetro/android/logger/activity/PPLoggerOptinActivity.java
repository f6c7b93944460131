/*
 * Builds a consent screen in code, without an XML layout. A web view showing the logger policy
 * page takes the free height at the top. Below it sit two one-line text links and a row with a
 * checkbox and an OK button. The checkbox starts checked, and its listener copies every change
 * into mIsChecked. Pressing OK always records that the opt-in screen has been shown. Only when the
 * box is still checked does it also turn on the logger setting and start the receiver tasks, and
 * both branches close the activity.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerReceiverControl;

public class PPLoggerOptinActivity extends Activity {
	/**
	 * Copy of the checkbox state that the OK handler reads instead of asking the view. It starts
	 * true because the box is created checked.
	 */
	private boolean mIsChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout base = new LinearLayout(PPLoggerOptinActivity.this);
		base.setOrientation(LinearLayout.VERTICAL);

		// This must run after requestWindowFeature, because a window feature can't be requested
		// once content has been set.
		setContentView(base);

		WebView privacy = new WebView(PPLoggerOptinActivity.this);
		privacy.loadUrl("https://sdk-vendor.example/policy/logger-policy-android-1.0.html");

		// With weight 1 in the vertical base layout, the web view takes the height the text and
		// agree rows leave over, so those rows stay below it.
		privacy.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

		base.addView(privacy);

        LinearLayout textLayout = new LinearLayout(PPLoggerOptinActivity.this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        base.addView(textLayout);

        //ユーザログ取得に関する利用規約
        TextView useText = new TextView(PPLoggerOptinActivity.this);
        LinearLayout.LayoutParams useLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //(left,top,right,bottom)
        useLayoutParam.setMargins(20, 50, 0, 20);

        useText.setLayoutParams(useLayoutParam);

        textLayout.addView(useText);

        String useLink = "ユーザログ取得に関する利用規約";
        useText.setText(useLink);
        // The label text has no regex metacharacters, so the pattern matches the whole label and
        // the entire text becomes one link.
        Pattern patternUseLink = Pattern.compile(useLink);

        // The transform filter ignores the match and returns the full address. That address
        // already starts with the given scheme, so Linkify uses it as the link target unchanged.
        Linkify.addLinks(useText, patternUseLink, "http://partner-app.example/tutorial/kiyaku.html",null, new TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "http://partner-app.example/tutorial/kiyaku.html";
            }
        });

        //ユーザログ取得に関するプライバシーポリシー
        TextView privacyText = new TextView(PPLoggerOptinActivity.this);
        LinearLayout.LayoutParams privacyLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //(left,top,right,bottom)
        privacyLayoutParam.setMargins(20, 0, 0, 20);

        privacyText.setLayoutParams(privacyLayoutParam);

        textLayout.addView(privacyText);

        String privacyLink = "ユーザログ取得に関するプライバシーポリシー";
        privacyText.setText(privacyLink);
        Pattern patternPrivacyLink = Pattern.compile(privacyLink);

        Linkify.addLinks(privacyText, patternPrivacyLink, "http://partner-app.example/tutorial/privacy.html",null, new TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "http://partner-app.example/tutorial/privacy.html";
            }
        });

		LinearLayout agreeLayout = new LinearLayout(PPLoggerOptinActivity.this);
		agreeLayout.setOrientation(LinearLayout.HORIZONTAL);
		base.addView(agreeLayout);

		CheckBox agreeBox = new CheckBox(PPLoggerOptinActivity.this);
		agreeBox.setChecked(true);
		// setChecked runs before the listener is attached, so the listener never reports this
		// initial state and the field has to be set by hand.
		mIsChecked = true;

		LinearLayout.LayoutParams agreeBoxLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//(left,top,right,bottom)
		agreeBoxLayoutParam.setMargins(50, 0, 0, 0);

		agreeBox.setLayoutParams(agreeBoxLayoutParam);

		agreeLayout.addView(agreeBox);

		agreeBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mIsChecked = isChecked;
			}
		});

		Button agree = new Button(PPLoggerOptinActivity.this);
		agree.setText("OK");

		// MATCH_PARENT width inside the horizontal row makes the button fill what the checkbox
		// leaves over.
		LinearLayout.LayoutParams agreeLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		//(left,top,right,bottom)
		agreeLayoutParam.setMargins(0, 0, 50, 0);

		agree.setLayoutParams(agreeLayoutParam);

		agreeLayout.addView(agree);

		agree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shown flag is written before the branch, so it is set whether or not the
				// user agreed.
				PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this).setOptinDisplayFlag("optin_flag", true);

				if(mIsChecked) {
					// Failures are swallowed so that the screen still closes. If setSysValue
					// throws, startAllTask is skipped.
					try {
						PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this).setSysValue("logger_enable", true);
						PPLoggerReceiverControl.startAllTask(PPLoggerOptinActivity.this);
					} catch (IllegalArgumentException e) {
					} catch (Exception e) {
					}
					finish();
				} else {
					finish();
				}
			}
		});
	}
}
