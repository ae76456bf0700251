/*
 * Generates random temperature and humidity readings for one device over a chosen time range,
 * replaces the stored rows for that range and lists the new ones. The create button opens a
 * confirm dialog, and confirming runs validateAndGenerate. That method checks the form, deletes
 * the old rows on the UI thread and starts a GenerateThread. The thread fills the shared humitures
 * list, inserts it and posts to messageHandler, which fills the list view and reports the counts.
 * Start and end times are picked through managed dialogs, date first and then time, into two
 * MyDate fields that generation reads.
 */
package com.velraria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velraria.adapter.DeviceListAdapter;
import com.velraria.util.DateUtils;
import com.velraria.util.Logger;
import com.velraria.bean.Humiture;
import com.velraria.bean.MyDate;
import com.velraria.bean.deviceListItem;
import com.velraria.services.DBManager;
import com.velraria.services.Sp;
import com.velraria.services.Settings;
import com.tech.humiture.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class CreateActivity extends Activity implements View.OnClickListener {
	private String tag = CreateActivity.class.getSimpleName();
	private Context context;
	private ArrayList<deviceListItem> items;
	private DeviceListAdapter adapter;
	private ListView listView;
	private List<Humiture> humitures = new ArrayList<Humiture>();
	private DBManager dbManager;

	private ScrollView formScroll;
	private ProgressBar progressBar;

	private EditText deviceIdInput;
	private EditText customCodeInput;
	private EditText stepTimeInput;
	private EditText humUpInput;
	private EditText humDownInput;
	private EditText temUpInput;
	private EditText temDownInput;

	private Button startTimeButton;
	private Button endTimeButton;
	private Button createButton;

	/**
	 * True while the form is hidden; the hide menu item toggles it and a finished generation sets
	 * it.
	 */
	boolean hidden = false;

	private Calendar calendar;	
	private MyDate startDate;
	private MyDate endDate;
	private double humUpper;
	private double humLower;
	private double temUpper;
	private double temLower;
	private int stepTime;
	private String deviceId;
	
	/**
	 * replacedCount comes from the delete before generation and generatedCount from the worker
	 * thread; both are shown in the completion toast and reset at each validation.
	 */
	private long replacedCount;
	private long generatedCount;

	private Sp settingsStore = null;
	private Settings config;
	private Message threadMessage;
	/**
	 * At most one worker is kept here; stopGenerateThread and messageHandler clear it.
	 */
	private Thread generateThread;

	private AlertDialog.Builder confirmBuilder;
	private AlertDialog confirmDialog;

	private boolean loadingFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the keyboard from opening over the form when the screen appears.
		this.getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create);
		this.context=this;
		this.getActionBar().setTitle("数据生成");
		this.getActionBar().setDisplayShowHomeEnabled(false);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		// Opened here and closed in onDestroy after any worker has ended.
		dbManager = new DBManager(this.context);
		initViews();
	}

	private void initViews() {
		formScroll = (ScrollView) findViewById(R.id.cre_create_ly);
		progressBar = (ProgressBar) findViewById(R.id.cre_bar);
		deviceIdInput = (EditText) findViewById(R.id.cre_id);
		stepTimeInput = (EditText) findViewById(R.id.cre_steptime);
		humUpInput = (EditText) findViewById(R.id.cre_hum_up);
		humDownInput = (EditText) findViewById(R.id.cre_hum_down);
		temUpInput = (EditText) findViewById(R.id.cre_tem_up);
		temDownInput = (EditText) findViewById(R.id.cre_tem_down);
		startTimeButton = (Button) findViewById(R.id.cre_start_time);
		endTimeButton = (Button) findViewById(R.id.cre_end_time);
		createButton = (Button) findViewById(R.id.cre_create);
		startTimeButton.setOnClickListener(this);
		endTimeButton.setOnClickListener(this);
		createButton.setOnClickListener(this);
		progressBar.setVisibility(View.GONE);

		// 结果
		this.items = new ArrayList<deviceListItem>();
		this.adapter = new DeviceListAdapter(this, this.items);
		listView = (ListView) findViewById(R.id.cre_list);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);

		startDate = new MyDate();
		endDate = new MyDate();
		
		calendar = Calendar.getInstance();

		// The end defaults to the current minute and the start to midnight of the same day, so the
		// first range covers today up to now.
		endDate.setYear(calendar.get(Calendar.YEAR));
		endDate.setMonth(calendar.get(Calendar.MONTH));
		endDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		endDate.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		endDate.setMinute(calendar.get(Calendar.MINUTE));
		
		startDate.setYear(calendar.get(Calendar.YEAR));
		startDate.setMonth(calendar.get(Calendar.MONTH));
		startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		startDate.setHour(0);
		startDate.setMinute(0);

		startTimeButton.setText(startDate.toString());
		endTimeButton.setText(endDate.toString());

		// The default settings entry supplies the custom code prefilled below.
		settingsStore = Sp.getInstance();
		config = settingsStore.loadDefault();

		// 构建生成数据提示框
		this.confirmBuilder = new AlertDialog.Builder(this);
		this.confirmBuilder.setIcon(android.R.drawable.ic_dialog_info);
		this.confirmBuilder.setTitle("生成数据将会替换已有数据，是否继续？");
		// The negative button carries the confirm label and is the one that runs generation; the
		// positive button, labelled cancel, only closes the dialog.
		this.confirmBuilder.setNegativeButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						validateAndGenerate();
					}
				});
		this.confirmBuilder.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		this.confirmDialog = this.confirmBuilder.create();
		// Touching outside does not close it, so one of the two buttons must be chosen.
		this.confirmDialog.setCanceledOnTouchOutside(false);

		customCodeInput = (EditText) findViewById(R.id.setting_custom_code);
		customCodeInput.setText(config.mainId);
	}

	private void fillList(ArrayList<deviceListItem> items,
			List<Humiture> humidures) {
		// Label and format come from the default store entry loaded with "", not per device.
		// humidityEnabled is read as a boolean string, so anything but "true" counts as false.
		boolean showHum = Boolean.parseBoolean(this.settingsStore.load("").humidityEnabled);
		// Each reading becomes one list row formatted with the default entry's channel; the
		// adapter is then notified and the list scrolled to the top.
		for (Humiture humiture : humidures) {
			items.add(new deviceListItem(humiture.toViewFormatString(
					this.settingsStore.load("").channel, showHum), true, 0, false));
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
	}

	/**
	 * Runs generation off the UI thread. An interrupted run posts nothing, so an abandoned run
	 * never reaches the handler; otherwise message 1001 signals completion, though the handler
	 * does not read the code.
	 */
	private class GenerateThread extends Thread {
		@Override
		public void run() {
			generateData();
			if (isInterrupted()) {
				return;
			}
			threadMessage=messageHandler.obtainMessage();
			threadMessage.what=1001;
			messageHandler.sendMessage(threadMessage);
		}
	}

	/**
	 * Created on the UI thread with no looper argument, so it binds to the main looper and its
	 * work runs where views may be touched.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			fillList(items, humitures);
			formScroll.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			hidden = true;
			Toast.makeText(
					context,
					"生成数据" + generatedCount + "条，替换已有数据" + replacedCount + "条！",
					Toast.LENGTH_LONG).show();
			// The worker has already posted its last message, so clearing the reference leaves
			// stopGenerateThread nothing to wait for on the next run.
			if (generateThread != null && !generateThread.isInterrupted()) {
				generateThread.interrupt();
				generateThread = null;
			}
		}
	};

	/**
	 * Picks a value from lower up to lower plus the whole-number span, then cuts it to two
	 * decimals by string. Example: upper 30 and lower 20 give span 10, so an integer from 0 to 9
	 * plus 20 plus a fraction below 1, say 27.4831, is returned as "27.48".
	 */
	private String randomValue(double upper, double lower) {
		Random random = new Random();
		String randomString;
		// The span is truncated to an int, so 30.5 and 20 give 10; a span under 1, such as 20.5
		// and 20, takes the else branch and yields 20.0 up to just under 21.0.
		if ((int) (upper - lower) > 0) {
			randomString = ""
					+ (Math.abs(random.nextInt()) % ((int) (upper - lower)) + lower + random
							.nextDouble());
		} else {
			randomString = "" + (lower + random.nextDouble());
		}
		Logger.debug(tag, randomString);
		// Keeps at most two digits after the point; a shorter string such as "27.5" comes back
		// whole, and one with no point after the first character gives "0.00".
		if (0 < randomString.indexOf(".")) {
			if (randomString.length() < (randomString.indexOf(".") + 3)) {
				return randomString.substring(0, randomString.length());
			}
			return randomString.substring(0, randomString.indexOf(".") + 3);
		} else {
			return "0.00";
		}

	}

	/**
	 * Checks run in order: end not after now, start not after end, no empty fields, numbers that
	 * parse, upper bound not below lower, a step above zero. Only when all pass are old rows
	 * deleted and generation started.
	 */
	private void validateAndGenerate() {
		// The counts are reset even when a check below fails.
		this.replacedCount = 0;
		this.generatedCount = 0;
		// Equal start and end pass these checks, but the loop in generateData then makes no
		// readings.
		if (endDate.getTimestamp() > DateUtils.currentUnixTime()) {
			Toast.makeText(this, "结束时间不能超过当前时间！！", Toast.LENGTH_LONG).show();
		} else if (endDate.getTimestamp() < startDate.getTimestamp()) {
			Toast.makeText(this, "开始时间不能大于结束时间！", Toast.LENGTH_LONG).show();
		} else {
			deviceId = deviceIdInput.getText().toString().trim();
			String stepTimeString = stepTimeInput.getText().toString().trim();
			String humUpString = humUpInput.getText().toString().trim();
			String humDownString = humDownInput.getText().toString().trim();
			String temUpString = temUpInput.getText().toString().trim();
			String temDownString = temDownInput.getText().toString().trim();
			if (deviceId.isEmpty() || stepTimeString.isEmpty()
					|| humUpString.isEmpty() || humDownString.isEmpty()
					|| temUpString.isEmpty() || temDownString.isEmpty()) {
				Toast.makeText(this, "必填参数不能为空", Toast.LENGTH_LONG).show();
			} else {
				try {
					humUpper = Double.valueOf(humUpString);
					humLower = Double.valueOf(humDownString);
					temUpper = Double.valueOf(temUpString);
					temLower = Double.valueOf(temDownString);
					// A step with a fractional part such as "1.5" fails integer parsing and lands
					// in the catch like any other bad number.
					stepTime = Integer.valueOf(stepTimeString);
				} catch (NumberFormatException e) {
					Toast.makeText(this, "参数格式错误！", Toast.LENGTH_LONG).show();
					return;
				}
				// Equal bounds are accepted; randomValue then returns the lower bound plus a
				// fraction below 1.
				if (humUpper < humLower) {
					Toast.makeText(this, "上下限设置非法", Toast.LENGTH_LONG).show();
				} else if (temUpper < temLower) {
					Toast.makeText(this, "上下限设置非法", Toast.LENGTH_LONG).show();
				} else if (stepTime <= 0) {
					Toast.makeText(this, "间隔时间必须大于0！", Toast.LENGTH_LONG).show();
				} else {
					// The argument order is custom code, device id, then start and end as given by
					// getIntdate; the count that deleteBetweenTime returns becomes replacedCount.
					String[] whereArgs = {customCodeInput.getText().toString().trim(),deviceId,startDate.getIntdate(), endDate.getIntdate()};
					progressBar.setVisibility(View.VISIBLE);
					// Any earlier generation thread is interrupted, and waited for, before its list
					// is cleared and a new one starts; an interrupted run saves nothing.
					stopGenerateThread();
					// Runs on the UI thread before the worker starts, so the delete completes
					// before any new insert.
					replacedCount=this.dbManager.deleteBetweenTime(whereArgs);
					// Both lists are cleared only after the old worker has been joined, so it
					// cannot append to them afterward.
					humitures.clear();
					items.clear();
					adapter.notifyDataSetChanged();
					generateThread = new GenerateThread();
					generateThread.start();
				}
			}
		}
	}

	/**
	 * Interrupts a running generation thread, waits for it to end and drops a result message it
	 * may have left, so nothing of that run reaches the lists, the table or the screen after this.
	 */
	private void stopGenerateThread() {
		if (generateThread != null && !generateThread.isInterrupted()) {
			generateThread.interrupt();
			try {
				// Blocks the UI thread until the worker returns; generateData tests the interrupt
				// flag on each loop pass.
				generateThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With a null token, every pending message and callback of this handler is removed.
			messageHandler.removeCallbacksAndMessages(null);
			generateThread = null;
		}
	}

	private void generateData() {
		// Readings start at the start timestamp and step by stepTime while strictly before the
		// end, so the end itself never gets one. Example: start 0, end 3600 and step 600 give six
		// readings, at 0, 600 and so on up to 3000.
		int timestamp = startDate.getTimestamp();
		int limit = endDate.getTimestamp();
		int timegap = stepTime;
		String customCodeString = customCodeInput.getText().toString().trim();
		for (int i = 0; (limit - timestamp - timegap * i) > 0 && !Thread.currentThread().isInterrupted(); i++) {
			// Temperature is the first value passed and humidity the second.
			Humiture humiture = new Humiture(randomValue(
					temUpper, temLower), randomValue(humUpper,
					humLower),customCodeString,deviceId,timestamp + (timegap * i));
			Logger.debug(tag,"数据生成第"+(i+1)+"条:"+humiture.toString());
			humitures.add(humiture);
		}
		// An interrupted run leaves generatedCount untouched and inserts nothing.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		this.generatedCount=humitures.size();
		this.dbManager.insertHumitures(humitures);
	}

	private void printData() {
		// Prints only with a connected printer and at least one reading. It sends a header line
		// built from the first reading's settings entry, then one line per reading, then line
		// breaks.
		if (MainActivity.printerConnected) {
			boolean printedHeader = false;
			if (humitures != null && !humitures.isEmpty()) {
				for (Humiture humiture : humitures) {
					// The header is sent once, before the first reading, so every reading prints
					// under the first reading's channel and subid.
					if (!printedHeader) {
						MainActivity.bluetoothService
								.sendToPrinter(DateUtils.formatReadingLine(
										settingsStore.load(humiture.getSubid()).channel,
										humiture.getSubid()));
						printedHeader = true;
					}
					MainActivity.bluetoothService
							.sendToPrinter(humiture
									.printString());
				}
				if (printedHeader) {
					MainActivity.bluetoothService
							.sendToPrinter(DateUtils.lineBreaks());
				}
			} else {
				Toast.makeText(this, "没有可打印的数据！", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, "打印机未连接！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A running generation thread is interrupted and waited for before the database is closed
		// and the lists are released.
		stopGenerateThread();
		this.dbManager.close();
		items.clear();
		items = null;
		humitures.clear();
		humitures = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create, menu);
		// All three inflated items are hidden here; the returned value comes from the superclass's
		// prepare callback.
		menu.findItem(R.id.cre_print).setVisible(false);
		menu.findItem(R.id.cre_create).setVisible(false);
		menu.findItem(R.id.cre_hide).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.cre_create:
			this.confirmDialog.show();
			break;
		case R.id.cre_print:
			printData();
			break;
		// The action bar up button acts as back.
		case android.R.id.home:
			this.onBackPressed();
			break;
		case R.id.cre_hide:
			// Toggles the form's visibility and the hidden flag together.
			if(!hidden){
				formScroll.setVisibility(View.GONE);
				hidden=true;
			}else{
				formScroll.setVisibility(View.VISIBLE);
				hidden=false;
			}
			this.invalidateOptionsMenu();
			break;
		}
		// The menu is rebuilt after every selection, so onCreateOptionsMenu runs again and hides
		// the items anew.
		this.invalidateOptionsMenu();
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.debug(tag, "onCreateDialog");
		// Dialog ids are 1 for start date, 11 for start time, 2 for end date and 21 for end time;
		// the date listeners open the matching time id, so each date choice is followed by a time
		// choice.
		final int TIME_START=11;
		final int TIME_END=21;
		if (1 == id) {
			return new DatePickerDialog(this, startDateListener,
					startDate.getYear(), startDate.getMonth(), startDate.getDay());
		} else if (TIME_START == id) {
			// The start time picker opens at 00:00, whereas the end picker opens at the stored end
			// time.
			return new TimePickerDialog(this, startTimeListener, 0,
					0, true);
		}else if (2 == id) {
			return new DatePickerDialog(this, endDateListener,
					endDate.getYear(), endDate.getMonth(), endDate.getDay());
		} else if (TIME_END == id) {
			return new TimePickerDialog(this, endTimeListener, endDate
					.getHour(), endDate.getMinute(), true);
		} 
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Logger.debug(tag, "onPrepareDialogid" + id);
		final int TIME_START=11;
		final int TIME_END=21;
		// Managed dialogs are created once per id and reused, so this resets each picker to the
		// current fields before every showing; the start time resets to 00:00.
		if (1 == id) {
			((DatePickerDialog) dialog).updateDate(startDate.getYear(),
					startDate.getMonth(), startDate.getDay());
		} else if (TIME_START == id) {
			((TimePickerDialog) dialog).updateTime(0, 0);
		} else if (2 == id) {
			((DatePickerDialog) dialog).updateDate(endDate.getYear(),
					endDate.getMonth(), endDate.getDay());
		} else if (TIME_END == id) {
			((TimePickerDialog) dialog).updateTime(endDate.getHour(),
					endDate.getMinute());
		}
	}

	// 更新日期显示
	private void updateDateText(int flag) {
		Logger.debug(tag, "updateDisplay" + flag);
		// Flag 1 refreshes the start button and 2 the end button; other values change nothing.
		if (1 == flag) {
			startTimeButton.setText(startDate.toString());
		} else if (2 == flag) {
			endTimeButton.setText(endDate.toString());
		}
	}

	// 日期控件的事件
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Logger.debug(tag, "OnTimeSetListener1");
			// monthOfYear is zero-based, the same convention as the Calendar.MONTH value stored in
			// initViews.
			startDate.setYear(year);
			startDate.setMonth(monthOfYear);
			startDate.setDay(dayOfMonth);
			updateDateText(1);
			// Opens the start time picker right after the date is set.
			showDialog(11);
		}
	};
	private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Logger.debug(tag, "OnTimeSetListener2");
			endDate.setYear(year);
			endDate.setMonth(monthOfYear);
			endDate.setDay(dayOfMonth);
			updateDateText(2);
			showDialog(21);
		}
	};

	// 时间控件的时间
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Logger.debug(tag, "OnTimeSetListener11");
			// Only hour and minute change here; the date part stays as set by the date picker.
			startDate.setHour(hourOfDay);
			startDate.setMinute(minute);
			updateDateText(1);
		}
	};
	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Logger.debug(tag, "OnTimeSetListener21");
			endDate.setHour(hourOfDay);
			endDate.setMinute(minute);
			updateDateText(2);
		}
	};

	@Override
	public void onClick(View v) {
		// The start and end buttons open the date pickers; the create button goes through the
		// confirm dialog, never straight to generation.
		switch (v.getId()) {
		case R.id.cre_start_time:
			showDialog(1);
			break;
		case R.id.cre_end_time:
			showDialog(2);
			break;
		case R.id.cre_create:
			confirmDialog.show();
			break;
		default:
			break;
		}
	}
}
