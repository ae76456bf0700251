/*
 * Lets the user view and edit the device settings stored through Sp. onCreate loads the default
 * Settings object, and initViews binds every form widget and ends by calling loadSettings to fill
 * them. The save button and the save menu item both run trySaveSettings, which copies the form
 * back into that same object and writes it with saveDefault. Empty stored values show as blank
 * fields, switches are stored as strings parsed as booleans, and thresholds and intervals are
 * parsed as numbers on save. A channel list and its header get an adapter but are hidden on each
 * resume and after each save attempt.
 */
package com.velraria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.adapter.DeviceListAdapter;
import com.velraria.util.Logger;
import com.velraria.bean.deviceListItem;
import com.velraria.dialog.ButtonDialog;
import com.velraria.services.DBManager;
import com.velraria.services.Sp;
import com.velraria.services.Settings;
import com.tech.humiture.R;

import java.util.ArrayList;

/**
 * Serves as the click listener for the save button and as the item listener for the channel list.
 */
public class SettingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private String tag = SettingActivity.class.getSimpleName();
	/**
	 * Shared Sp instance: its loadDefault result becomes settings, and saveDefault persists the
	 * edits.
	 */
	private Sp prefs = null;
	/**
	 * The one Settings object loaded in onCreate. loadSettings reads it and saveSettings mutates
	 * it in place, so fields assigned by a save that later stops stay changed in memory and go out
	 * with the next successful save.
	 */
	private Settings settings;
	private Context context;

	/**
	 * Backing list for the channel adapter; it starts empty and nothing in this class adds to it.
	 */
	private ArrayList<deviceListItem> deviceItems;
	private DeviceListAdapter adapter;
	private ListView settingListView;
	private TextView channelView;
	/**
	 * Created in onCreate and closed in onDestroy.
	 */
	private DBManager dbManager;

	private ButtonDialog dialog = null;

	// 用户id
	private EditText deviceId;
	// 用户密码
	private EditText password;
	// 我的自定义名字
	private EditText selfName;
	// 温度
	private EditText temperature;
	// 温度上限
	private EditText temperatureUpper;
	// 温度下限
	private EditText temperatureLower;
	// 湿度
	private EditText humidity;
	// 湿度上限
	private EditText humidityUpper;
	// 湿度下限
	private EditText humidityLower;
	// 手机号码1
	private EditText phone1;
	// 手机号码2
	private EditText phone2;
	// 手机号码3
	private EditText phone3;
	// 手机号码4
	private EditText phone4;
	// 手机号码5
	private EditText phone5;
	// 数据存储间隔正常状态
	private EditText normalInterval;
	// 数据存储间隔预警
	private EditText warningInterval;
	// 是否显示到秒
	private Switch printSecondsSwitch;
	// 发货单位
	private EditText deliveryCompany;
	// 收货单位
	private EditText receivingCompany;
	// 关闭 湿度测量
	private Switch humidityEnableSwitch;
	// 附加信息
	private EditText extraInfo;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard from opening on its own when the form appears, even if an
		// EditText takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;

		// Shows an Up arrow without the app icon; the arrow arrives in onOptionsItemSelected as
		// android.R.id.home and acts as back.
		getActionBar().setTitle("设置");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = Sp.getInstance();
		// settings must be loaded before initViews runs, because its last step fills the form from
		// this object.
		settings = prefs.loadDefault();

		Logger.debug(tag, settings.toString());

		deviceItems = new ArrayList<deviceListItem>();
		settingListView = (ListView) this.findViewById(R.id.setting_listview);
		dbManager = new DBManager(context);
		channelView = (TextView) this.findViewById(R.id.setting_listview_channal);
		dialog = new ButtonDialog(context);

		adapter = new DeviceListAdapter(this, deviceItems);
		settingListView.setAdapter(adapter);
		settingListView.setOnItemClickListener(this);

		// Runs last, after settings and the list are ready, since it ends with
		// loadSettings(settings).
		initViews();
	}

	/**
	 * Binds each form widget by id and wires the save button to this activity. The widgets must
	 * all be bound before loadSettings, which writes to every one of them.
	 */
	private void initViews() {
		deviceId = (EditText) findViewById(R.id.setting_id);
		password = (EditText) findViewById(R.id.setting_pw);
		selfName = (EditText) findViewById(R.id.setting_self_name);
		temperature = (EditText) findViewById(R.id.setting_tem);
		temperatureUpper = (EditText) findViewById(R.id.setting_tem_up);
		temperatureLower = (EditText) findViewById(R.id.setting_tem_down);
		humidity = (EditText) findViewById(R.id.setting_hum);
		humidityUpper = (EditText) findViewById(R.id.setting_hum_up);
		humidityLower = (EditText) findViewById(R.id.setting_hum_down);
		phone1 = (EditText) findViewById(R.id.setting_phone_1);
		phone2 = (EditText) findViewById(R.id.setting_phone_2);
		phone3 = (EditText) findViewById(R.id.setting_phone_3);
		phone4 = (EditText) findViewById(R.id.setting_phone_4);
		phone5 = (EditText) findViewById(R.id.setting_phone_5);
		normalInterval = (EditText) findViewById(R.id.setting_dataSaveNormalInterval);
		warningInterval = (EditText) findViewById(R.id.setting_dataSaveWarningInterval);
		printSecondsSwitch = (Switch) findViewById(R.id.setting_dataPrintSeconds);
		deliveryCompany = (EditText) findViewById(R.id.setting_delivery_company_name);
		receivingCompany = (EditText) findViewById(R.id.setting_receiving_company_name);
		humidityEnableSwitch = (Switch) findViewById(R.id.switch_humidity_enable);
		extraInfo = (EditText) findViewById(R.id.setting_extra_info);

		saveButton = (Button) findViewById(R.id.setting_save);
		saveButton.setOnClickListener(this);

		loadSettings(settings);
	}

	@Override
	public void onClick(View v) {
		// Only the save button is registered with this listener here; any other id falls through
		// without effect.
		switch (v.getId()) {
		case R.id.setting_save:
			trySaveSettings();
			// Runs whether or not the save succeeded, because trySaveSettings swallows the parse
			// error.
			hideListViews();
			break;
		}
	}

	/**
	 * A NumberFormatException from any Double or Integer parse in saveSettings becomes one toast.
	 * Fields assigned before the throw stay changed on settings, but saveDefault is not reached.
	 */
	private void trySaveSettings() {
		try {
			saveSettings(settings);
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入有效的数字！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies the form into set in order, then persists it. Some checks stop the method early, but
	 * only after the fields before them were already assigned. Non-numeric threshold or interval
	 * text makes the parse calls throw before anything is written; trySaveSettings shows a toast.
	 */
	private void saveSettings(Settings set) {
		// tem1/tem2 and hum1/hum2 hold the parsed upper and lower bounds. A counter reaches 2 only
		// when both bounds of its pair were parsed, and that gates the upper-versus-lower
		// comparison.
		double tem1 = 0.0, tem2 = 0.0, hum1 = 0.0, hum2 = 0.0;
		int temCount = 0, humCount = 0;
		// 命名
		if (deviceId.getText() != null) {
			// String.length counts characters, so one Chinese character counts as one. More than
			// 32 only shows a toast and keeps the old mainId; the save carries on and can still
			// end with the success toast.
			if(deviceId.getText().toString().length() > 32) {
				Toast.makeText(this, "数据标记最大支持32个汉字或字符！", Toast.LENGTH_SHORT).show();
			} else {
				set.mainId = deviceId.getText().toString();
			}
		}
		if (selfName.getText() != null) {
			set.channel = selfName.getText().toString();
		}
		if (password.getText() != null) {
			set.pwd = password.getText().toString();
		}

		// 告警阀值
		if (temperature.getText() != null) {
			set.tem = temperature.getText().toString();
		}
		if (temperatureUpper.getText() != null) {
			// An empty upper bound aborts the whole save here, after mainId, channel, pwd and tem
			// were already assigned.
			if (temperatureUpper.getText().toString().equals("")) {
				Toast.makeText(this, "温度上限 不能为空！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				tem1 = Double.parseDouble(temperatureUpper.getText().toString());
				temCount++;
			}
		}
		if (temperatureLower.getText() != null) {
			if (temperatureLower.getText().toString().equals("")) {
				Toast.makeText(this, "温度下限 不能为空！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				tem2 = Double.parseDouble(temperatureLower.getText().toString());
				temCount++;
			}
		}
		// Bounds are stored only as a pair and only when upper >= lower, so equal bounds pass.
		// Upper 30 with lower 35 gives 30 < 35, a toast and a return before humidity is touched.
		// Upper 35 with lower 30 stores both.
		if (temCount >= 2) {
			if (tem1 < tem2) {
				Toast.makeText(this, "温度上限 不能小于下限！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The typed strings are stored, not the parsed doubles, so "30.0" stays "30.0".
				set.temUp = temperatureUpper.getText().toString();
				set.temDown = temperatureLower.getText().toString();
			}
		}

		// The switch state is stored as "true" or "false", which loadSettings turns back into a
		// checked state with Boolean.parseBoolean.
		set.humidityEnabled = String.valueOf(humidityEnableSwitch.isChecked());
		if (humidity.getText() != null) {
			set.hum = humidity.getText().toString();
		}
		if (humidityUpper.getText() != null) {
			if (humidityUpper.getText().toString().equals("")) {
				Toast.makeText(this, "湿度上限 不能为空！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				hum1 = Double.parseDouble(humidityUpper.getText().toString());
				humCount++;
			}
		}
		if (humidityLower.getText() != null) {
			if (humidityLower.getText().toString().equals("")) {
				Toast.makeText(this, "湿度下限 不能为空！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				hum2 = Double.parseDouble(humidityLower.getText().toString());
				humCount++;
			}
		}
		// Same pair rule as for temperature: a lower bound above the upper one stops the save
		// before the phone numbers and intervals are copied.
		if (humCount >= 2) {
			if (hum1 < hum2) {
				Toast.makeText(this, "湿度上限 不能小于下限！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				set.humUp = humidityUpper.getText().toString();
				set.humDown = humidityLower.getText().toString();
			}
		}

		// 手机号码
		if (phone1.getText() != null) {
			set.telOne = phone1.getText().toString();
		}
		if (phone2.getText() != null) {
			set.telTwo = phone2.getText().toString();
		}
		if (phone3.getText() != null) {
			set.telThree = phone3.getText().toString();
		}
		if (phone4.getText() != null) {
			set.telFour = phone4.getText().toString();
		}
		if (phone5.getText() != null) {
			set.telFive = phone5.getText().toString();
		}
		// 测量时间间隔
		set.printSecondsEnabled = String.valueOf(printSecondsSwitch.isChecked());
		// The print-seconds switch is stored just above the same way as the humidity switch.
		if (normalInterval.getText() != null) {
			set.dataSaveNormalInterval = normalInterval.getText().toString();

			// Intervals under 30 are raised to 30 both in settings and in the field, so the user
			// sees the clamp. "10" becomes "30", while "45" is kept. Empty or non-integer text
			// such as "30.5" makes parseInt throw after the thresholds and phones were already
			// assigned.
			if(Integer.parseInt(set.dataSaveNormalInterval) < 30) {
				set.dataSaveNormalInterval = "30";
				normalInterval.setText("30");
			}
		}
		if (warningInterval.getText() != null) {
			set.dataSaveWarningInterval = warningInterval.getText().toString();

			// Same floor of 30 for the warning interval.
			if(Integer.parseInt(set.dataSaveWarningInterval) < 30) {
				set.dataSaveWarningInterval = "30";
				warningInterval.setText("30");
			}
		}

		if (deliveryCompany.getText() != null) {
			set.deliveryCompanyName = deliveryCompany.getText().toString();
		}
		if (receivingCompany.getText() != null) {
			set.receivingCompanyName = receivingCompany.getText().toString();
		}
		if (extraInfo.getText() != null) {
			set.extraInfo = extraInfo.getText().toString();
		}

		// Reached only when every threshold check passed and both intervals parsed; a device id
		// that is too long does not prevent it.
		prefs.saveDefault(set);
		Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes each stored value into its widget and blanks the widget when the value is null or
	 * empty, so no earlier text remains. The two switches use Boolean.parseBoolean, so null or any
	 * text other than a case-insensitive "true" leaves them off.
	 */
	private void loadSettings(Settings set) {
		if (!TextUtils.isEmpty(set.mainId)) {
			deviceId.setText(set.mainId);
		} else {
			deviceId.setText("");
		}
		if (!TextUtils.isEmpty(set.pwd)) {
			password.setText(set.pwd);
		} else {
			password.setText("");
		}
		if (!TextUtils.isEmpty(set.channel)) {
			selfName.setText(set.channel);
		} else {
			selfName.setText("");
		}
		if (!TextUtils.isEmpty(set.tem)) {
			temperature.setText(set.tem);
		} else {
			temperature.setText("");
		}
		if (!TextUtils.isEmpty(set.temUp)) {
			temperatureUpper.setText(set.temUp);
		} else {
			temperatureUpper.setText("");
		}
		if (!TextUtils.isEmpty(set.temDown)) {
			temperatureLower.setText(set.temDown);
		} else {
			temperatureLower.setText("");
		}

		if (!TextUtils.isEmpty(set.hum)) {
			humidity.setText(set.hum);
		} else {
			humidity.setText("");
		}
		if (!TextUtils.isEmpty(set.humUp)) {
			humidityUpper.setText(set.humUp);
		} else {
			humidityUpper.setText("");
		}
		if (!TextUtils.isEmpty(set.humDown)) {
			humidityLower.setText(set.humDown);
		} else {
			humidityLower.setText("");
		}

		if (!TextUtils.isEmpty(set.telOne)) {
			phone1.setText(set.telOne);
		} else {
			phone1.setText("");
		}

		if (!TextUtils.isEmpty(set.telTwo)) {
			phone2.setText(set.telTwo);
		} else {
			phone2.setText("");
		}

		if (!TextUtils.isEmpty(set.telThree)) {
			phone3.setText(set.telThree);
		} else {
			phone3.setText("");
		}

		if (!TextUtils.isEmpty(set.telFour)) {
			phone4.setText(set.telFour);
		} else {
			phone4.setText("");
		}

		if (!TextUtils.isEmpty(set.telFive)) {
			phone5.setText(set.telFive);
		} else {
			phone5.setText("");
		}

		if (!TextUtils.isEmpty(set.dataSaveNormalInterval)) {
			normalInterval.setText(set.dataSaveNormalInterval);
		} else {
			normalInterval.setText("");
		}

		if (!TextUtils.isEmpty(set.dataSaveWarningInterval)) {
			warningInterval.setText(set.dataSaveWarningInterval);
		} else {
			warningInterval.setText("");
		}

		printSecondsSwitch.setChecked(Boolean.parseBoolean(set.printSecondsEnabled));

		if (!TextUtils.isEmpty(set.deliveryCompanyName)) {
			deliveryCompany.setText(set.deliveryCompanyName);
		} else {
			deliveryCompany.setText("");
		}

		if (!TextUtils.isEmpty(set.receivingCompanyName)) {
			receivingCompany.setText(set.receivingCompanyName);
		} else {
			receivingCompany.setText("");
		}

		humidityEnableSwitch.setChecked(Boolean.parseBoolean(set.humidityEnabled));

		if (!TextUtils.isEmpty(set.extraInfo)) {
			extraInfo.setText(set.extraInfo);
		} else {
			extraInfo.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the DBManager created in onCreate.
		this.dbManager.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		// Forces the create and save items visible whatever the menu resource sets.
		menu.findItem(R.id.set_create).setVisible(true);
		menu.findItem(R.id.set_save).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts as back, create opens CreateActivity, and save follows the same path as the
		// save button.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.set_create:
			Intent intent = new Intent(this, CreateActivity.class);
			startActivity(intent);
			break;
		case R.id.set_save:
			trySaveSettings();
			hideListViews();
			break;
		}
		// Runs after every selection, including ids the switch ignores, and each selection is
		// reported as consumed.
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hides the channel list each time the activity comes to the foreground, for example on
		// return from CreateActivity.
		hideListViews();
	}

	// 隐藏 通道切换 列表
	private void hideListViews() {
		// GONE rather than INVISIBLE, so the header and the list take no layout space.
		channelView.setVisibility(View.GONE);
		settingListView.setVisibility(View.GONE);
	}
}
