/*
 * Builds a settings screen in code. A framed row holds a label and an ON/OFF toggle for user-log
 * collection, and the two policy links sit below it. The toggle's first state comes from the
 * logger's start flag and falls back to OFF if that lookup throws. Each later change calls start
 * or stop on the logger. Failures from start or stop go to the logger's error-log task, and an
 * IllegalStateException is also written to logcat.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout base = new LinearLayout(PPLoggerSettingActivity.this);
		base.setOrientation(LinearLayout.VERTICAL);
		// The transparent background lets whatever lies behind the activity show around the framed
		// row.
		base.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		setContentView(base);

		LinearLayout menuLayout = new LinearLayout(PPLoggerSettingActivity.this);
		menuLayout.setOrientation(LinearLayout.HORIZONTAL);
		//android:gravity="right"
		menuLayout.setGravity(Gravity.RIGHT);
		// The system edit-box drawable gives the menu row its frame.
		menuLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

		LinearLayout.LayoutParams menuLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		//(left,top,right,bottom)
		menuLayoutParam.setMargins(50, 50, 50, 50);

		menuLayout.setLayoutParams(menuLayoutParam);

		base.addView(menuLayout);

		TextView settingText = new TextView(PPLoggerSettingActivity.this);
		// Weight 1 with MATCH_PARENT lets the label take the row width the toggle leaves over,
		// keeping the toggle at the right.
		LinearLayout.LayoutParams settingTextLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		//(left,top,right,bottom)
		settingTextLayoutParam.setMargins(20, 20, 20, 20);

		settingText.setLayoutParams(settingTextLayoutParam);
		settingText.setTextSize(17);
		settingText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		menuLayout.addView(settingText);

		settingText.setText("ユーザログの取得");

		ToggleButton settingButton = new ToggleButton(PPLoggerSettingActivity.this);

		LinearLayout.LayoutParams settingButtonLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//(left,top,right,bottom)
		settingButtonLayoutParam.setMargins(20, 20, 40, 20);

		settingButton.setLayoutParams(settingButtonLayoutParam);
		settingButton.setTextOn("ON");
		settingButton.setTextOff("OFF");

		menuLayout.addView(settingButton);

		// It defaults to false, so a failed lookup shows the toggle as OFF.
		boolean startFlag = false;
		try {
			startFlag = PPLogger.getLogger(getApplicationContext()).getStartFlag();
		} catch(IllegalStateException e) {
			Log.e("PPLogger", "Don't Enable EvveTroLogger", e);
		} catch (Exception e) {
		}

		// The initial state is set before the listener is attached at 247, so filling in the
		// toggle does not call start or stop.
		settingButton.setChecked(startFlag);

		settingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					// The logger is looked up again on every change instead of being kept from
					// onCreate.
					PPLogger ppLogger = PPLogger.getLogger(PPLoggerSettingActivity.this);

					if(isChecked){
						ppLogger.start();
					} else {
						ppLogger.stop();
					}
				} catch(IllegalStateException e) {
					// IllegalStateException goes both to logcat and to the error log. Other
					// exceptions go only to the error log. In either case the toggle keeps the
					// state the user chose.
					Log.e("PPLogger", "Don't Enable EvveTroLogger", e);

					PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), ExceptionConverter.wrap(e));
				} catch (Exception e) {

					PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), ExceptionConverter.wrap(e));
				}
			}
		});

        //ユーザログ取得に関する利用規約
        TextView useText = new TextView(PPLoggerSettingActivity.this);
        LinearLayout.LayoutParams useLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //(left,top,right,bottom)
        useLayoutParam.setMargins(20, 0, 0, 20);

        useText.setLayoutParams(useLayoutParam);

        // The links are added to base, not the menu row, so they appear below the framed row.
        base.addView(useText);

        String useLink = "ユーザログ取得に関する利用規約";
        useText.setText(useLink);
        Pattern patternUseLink = Pattern.compile(useLink);

        Linkify.addLinks(useText, patternUseLink, "http://partner-app.example/tutorial/kiyaku.html",null, new TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "http://partner-app.example/tutorial/kiyaku.html";
            }
        });

        //ユーザログ取得に関するプライバシーポリシー
        TextView privacyText = new TextView(PPLoggerSettingActivity.this);
        LinearLayout.LayoutParams privacyLayoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //(left,top,right,bottom)
        privacyLayoutParam.setMargins(20, 0, 0, 20);

        privacyText.setLayoutParams(privacyLayoutParam);

        base.addView(privacyText);

        String privacyLink = "ユーザログ取得に関するプライバシーポリシー";
        privacyText.setText(privacyLink);
        Pattern patternPrivacyLink = Pattern.compile(privacyLink);

        Linkify.addLinks(privacyText, patternPrivacyLink, "http://partner-app.example/tutorial/privacy.html",null, new TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "http://partner-app.example/tutorial/privacy.html";
            }
        });
	}
}
