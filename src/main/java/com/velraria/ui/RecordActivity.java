/*
 * Shows stored temperature and humidity records for a chosen date-time range and prints them as a
 * report on a Bluetooth printer. The user sets start and end through chained date and time
 * dialogs. A find action then lists the points in range in a multi-choice dialog, and confirming
 * it starts QueryThread, whose result comes back through resultHandler to fill the list. Printing
 * turns the loaded records into text lines sent to MainActivity.bluetoothService. It uses one
 * reading per row with humidity, or two readings per row without it. The print helpers share
 * fields for the extremes and for the last printed date and point, so printReport resets them and
 * must run the row printers before printSignature.
 */
package com.velraria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnClickListener so the two time buttons route to onClick, which opens the matching
 * date dialog.
 */
public class RecordActivity extends Activity implements OnClickListener {
	private String tag = RecordActivity.class.getSimpleName();
	//context
	private Context context;
	
	//summary
	private LinearLayout recordLayout;
	/**
	 * Only read while building the menu; when true, the print item is made visible.
	 */
	private boolean printEnabled;
	/**
	 * Whether recordLayout is collapsed; onCreateOptionsMenu reads it to title the toggle item.
	 */
	boolean hidden = false;
	
	//view
	private EditText customCodeEdit;
	private Button startTimeButton;
	private Button endTimeButton;
	private ProgressBar progressBar;
	
	//time
	private MyDate startDate;
	private MyDate endDate;
	//calendar
	private Calendar calendar;
	
	//delete confirmation dialog
	private AlertDialog deleteDialog;
	private AlertDialog.Builder deleteDialogBuilder;
	
	//device setting
	private Settings deviceConfig;
	private Sp spHelper = null;
	
	//db util
	private DBManager dbManager;
	/**
	 * A new confirmed query interrupts the thread held here and drops the reference before
	 * starting its own.
	 */
	private QueryThread queryThread;
	private Message message;
	
	//result
	private List<Humiture> humitures;
	/**
	 * Points confirmed in the selection dialog; QueryThread queries them and printReport prints
	 * them in this order.
	 */
	private List<String> selectedSubids;
	private String minHumSubid,minTempSubid,maxHumSubid,maxTempSubid;
	String customCode,startTime,endTime;
	/**
	 * Point code, start time and end time, copied into an array when a query is confirmed and read
	 * by QueryThread.
	 */
	private String[] queryArgs;
	
	//list
	private ListView listView;
	private ArrayList<deviceListItem> listItems;
	private DeviceListAdapter adapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the keyboard closed on entry even though customCodeEdit is an editable field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		context = this;
		getActionBar().setTitle("历史记录");
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		calendar = Calendar.getInstance();
		// One minute ahead so the default end time also covers readings stamped in the current
		// minute.
		calendar.add(Calendar.MINUTE, 1);
		
		initViews();
		dbManager = new DBManager(this.getApplicationContext());
	}
	
	private void initViews(){
		//db
		humitures = null;
		selectedSubids = null;
		
		//layout
		recordLayout = (LinearLayout)findViewById(R.id.act_record);
		progressBar = (ProgressBar)findViewById(R.id.record_bar);
		progressBar.setVisibility(View.GONE);
		
		//init list view
		listItems = new ArrayList<deviceListItem>();
		adapter = new DeviceListAdapter(this,listItems);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		
		
		startTimeButton = (Button)findViewById(R.id.rec_start_time);
		endTimeButton = (Button)findViewById(R.id.rec_end_time);
		startTimeButton.setOnClickListener(this);
		endTimeButton.setOnClickListener(this);
		startDate = new MyDate();
		endDate = new MyDate();
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the month
		// passes between them unchanged.
		endDate.setYear(calendar.get(Calendar.YEAR));
		endDate.setMonth(calendar.get(Calendar.MONTH));
		endDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		endDate.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		endDate.setMinute(calendar.get(Calendar.MINUTE));
		startDate.setYear(calendar.get(Calendar.YEAR));
		startDate.setMonth(calendar.get(Calendar.MONTH));
		startDate.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		// The default start is midnight of the same day, so the default range runs from midnight
		// to one minute past now.
		startDate.setHour(0);
		startDate.setMinute(0);
		startTimeButton.setText(startDate.toString());
		endTimeButton.setText(endDate.toString());
		
		
		//device setting
		spHelper = Sp.getInstance();
		deviceConfig = spHelper.loadDefault();
		
		//delete confirmation dialog
		deleteDialogBuilder = new AlertDialog.Builder(this);
		deleteDialogBuilder.setIcon(android.R.drawable.ic_delete);
		deleteDialogBuilder.setTitle("确认删除所有数据");
		// The negative button carries the confirm label and does the deletion, while the positive
		// one carries the cancel label and does nothing. The count is read before clearAll, so the
		// toast reports how many rows were removed.
		deleteDialogBuilder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					   	 Toast.makeText(RecordActivity.this, "删除数据"+dbManager.getCount()+"条！", Toast.LENGTH_LONG).show();
					   	 dbManager.clearAll();
					   	 listItems.clear();
					   	 adapter.notifyDataSetChanged();
				    }
				});
		deleteDialogBuilder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }
				});
		deleteDialog = deleteDialogBuilder.create();
		deleteDialog.setCanceledOnTouchOutside(false);
		
		customCodeEdit = (EditText)findViewById(R.id.setting_custom_code);
		// Pre-fills the point code from the saved default settings; startQuery reads it back
		// trimmed.
		customCodeEdit.setText(deviceConfig.mainId);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Logger.debug(tag,"onCreateDialog");
        // Dialog ids: 1 and 2 pick the start and end date, 11 and 21 the start and end time. The
        // date listeners open 11 or 21 themselves, so each date pick is followed by a time pick.
        if (1 == id) {
            return new DatePickerDialog(this, startDateListener, startDate.getYear(), startDate.getMonth(), startDate.getDay());
        }else if(2 == id){
        	return new DatePickerDialog(this, endDateListener, endDate.getYear(), endDate.getMonth(), endDate.getDay());
        }else if(11 == id){
        	return new TimePickerDialog(this, startTimeListener, 0, 0, true);
        }else if(21 == id){
        	return new TimePickerDialog(this, endTimeListener, endDate.getHour(), endDate.getMinute(), true);
        }
        return null;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		Logger.debug(tag,"onPrepareDialogid"+id);
		// Managed dialogs are built once per id and then reused, so this refreshes them from the
		// current values every time they open; the start time picker is always reset to 00:00.
		if (1 == id) {
			((DatePickerDialog) dialog).updateDate(startDate.getYear(), startDate.getMonth(),startDate.getDay());
		}else if(11 == id){
			((TimePickerDialog) dialog).updateTime(0, 0);
		}else if(2 == id){
			((DatePickerDialog) dialog).updateDate(endDate.getYear(), endDate.getMonth(),endDate.getDay());
		}else if(21 == id){
			((TimePickerDialog) dialog).updateTime(endDate.getHour(), endDate.getMinute());
		}
	}
	
	private void updateDateText(int e){
		Logger.debug(tag,"updateDisplay"+e);
		if(1 == e){
			startTimeButton.setText(startDate.toString());
		}else if(2 == e){
			endTimeButton.setText(endDate.toString());
		}
	}
	
	private OnTimeSetListener startTimeListener = new OnTimeSetListener() {  
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
	    	Logger.debug(tag,"OnTimeSetListener11");
	    	startDate.setHour(hourOfDay);
	    	startDate.setMinute(minute);
	    	updateDateText(1);
	    }  
    };  
    
	private OnTimeSetListener endTimeListener = new OnTimeSetListener() {  
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {  
	    	Logger.debug(tag,"OnTimeSetListener21");
	    	endDate.setHour(hourOfDay);
	    	endDate.setMinute(minute);
	    	updateDateText(2);
	    }  
    };  
	
	private OnDateSetListener startDateListener = new OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Logger.debug(tag,"OnTimeSetListener1");
			startDate.setYear(year);
			startDate.setMonth(monthOfYear);
			startDate.setDay(dayOfMonth);
			updateDateText(1);
			// The date is stored before the time picker opens, so cancelling that picker keeps the
			// new date with the previous hour and minute.
			showDialog(11);
		}
	};
	
	private OnDateSetListener endDateListener = new OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Logger.debug(tag,"OnTimeSetListener2");
			endDate.setYear(year);
			endDate.setMonth(monthOfYear);
			endDate.setDay(dayOfMonth);
			updateDateText(2);
			showDialog(21);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rec_start_time:
			showDialog(1);
			break;
		case R.id.rec_end_time:
			showDialog(2);
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onDestroy(){
		dbManager.close();
		// Stops an unfinished query so it does not outlive the activity.
		if(queryThread != null && !queryThread.isInterrupted()){
			queryThread.interrupt();
			queryThread = null;
		}
    	super.onDestroy();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record, menu);
		if(printEnabled){
			menu.findItem(R.id.p_print).setVisible(true);
		}
		// Runs again after invalidateOptionsMenu, which is how the toggle title flips between hide
		// and display.
		if(!hidden){
			menu.findItem(R.id.hide).setTitle(R.string.hide);
		}else{
			menu.findItem(R.id.hide).setTitle(R.string.display);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.hide:
			if(!hidden){
				recordLayout.setVisibility(View.GONE);
				hidden = true;
			}else{
				recordLayout.setVisibility(View.VISIBLE);
				hidden = false;
			}
			invalidateOptionsMenu();
			break;
		case R.id.p_print:
			printReport(selectedSubids);
			break;
		case R.id.p_find:
			// The getIntdate strings become the time bounds for both the point dialog and the
			// record query.
			startQuery(startDate.getIntdate(),endDate.getIntdate());
			break;
		case R.id.p_del:
			deleteDialog.show();
			break;
		}
		return true;
	}

	private void startQuery(String startT,String endT) {
		// Kept in fields because showQueryDialog and confirmCallback read them later, after the
		// user has chosen points.
		customCode = customCodeEdit.getText().toString().trim();
		startTime = startT;
		endTime = endT;
		showQueryDialog(confirmCallback);
	}

	private String formatDate(String t) {
		// Keeps the first ten characters, the yyyy-MM-dd part of a timestamp laid out like the
		// print time pattern.
		return t.substring(0, 10);
	}

	private String formatTime(String t) {
		// With seconds enabled the slice is HH:mm:ss (characters 11 to 18); otherwise it is HH:mm
		// (11 to 15).
		if(Boolean.parseBoolean(spHelper.load(deviceSn).printSecondsEnabled)){
			return t.substring(11, 19);
		}else{
			return t.substring(11, 16);
		}
	}

	private String appendLine(String s) {
		return String.format("%s\r\n", s);
	}

	private String formatTemp(double v) {
		// Pattern #.0 gives one decimal with an optional integer part: 25.34 becomes 25.3 and 0.5
		// becomes .5.
		return (new DecimalFormat("#.0")).format(v);
	}
	
	private String formatRow(double trn,double hun,String in_time ,String subid){
		// Pads the point to width 6, the time to 10 and, when humidity follows, the temperature to
		// 8; a field longer than its width gets no padding. Example: point A1, time 08:30 and 25.3
		// give A1 plus four spaces, 08:30 plus five spaces, then 25.3, and with humidity four more
		// spaces and 60.0.
		int[] tabs = {6,10,8,8};
		StringBuilder tmpStr = new StringBuilder();
		StringBuilder space = new StringBuilder();
		String[] strs = new String[]{subid, in_time};
		for (int i = 0; i < strs.length; i++) {
			String str = strs[i];
			int difference = tabs[i] - str.length();
			space.delete(0, space.length());
			for (int j = 0; j < difference; j++) {
				space.append(" ");
			}
			tmpStr.append(str).append(space.toString());
		}
		String trnString = formatTemp(trn);
		tmpStr.append(trnString);
		if (Boolean.parseBoolean(spHelper.load(deviceSn).humidityEnabled)) {
			int difference = tabs[2] - trnString.length();
			space.delete(0, space.length());
			for (int j = 0; j < difference; j++) {
				space.append(" ");
			}
			tmpStr.append(space.toString()).append(formatTemp(hun));
		}
		return appendLine(tmpStr.toString());
	}
	
	private String deviceSn = "";
	private String blankLine = " \r\n";
	private String separatorLine = "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\r\n";
	private String buildHeader(List<String> subids) {
		// Every header field comes from the settings loaded for deviceSn; dataFlagString starts as
		// mainId and may be replaced by a record uid below.
		String deviceBigid = spHelper.load(deviceSn).devId;
		String dataFlagString = spHelper.load(deviceSn).mainId;
		String supplierString = spHelper.load(deviceSn).deliveryCompanyName;
		String receiverString = spHelper.load(deviceSn).receivingCompanyName;
		String remarkString = spHelper.load(deviceSn).extraInfo;
		String printTimeString = DateUtils.formatNowWithPattern("yyyy-MM-dd HH:mm:ss");
		// the data flag is the uid of the first selected point that has records
		outer:
		for (String subid : subids) {
			// The labeled break leaves both loops at the first match, so points are tried in
			// selection order and the first one with a record supplies the uid.
			for (Humiture humiture : humitures) {
			    if (humiture.getSubid().equals(subid)) {
			    	dataFlagString = humiture.getUid();
			    	break outer;
			    }
			}
		}
		String headers = "          冷链运输记录单\r\n"+separatorLine;
		headers = headers + appendLine("设备串码：" + deviceBigid) + appendLine("数据标记：" + dataFlagString) + 
				appendLine("送货公司：" + supplierString) + appendLine("收货公司：" + receiverString);
		// The remark is printed without a label, and only when it is non-empty.
		if (!remarkString.isEmpty()) {
			headers = headers + appendLine(remarkString);
		}
		return headers + appendLine("打印时间：" + printTimeString) + separatorLine;
	}
	
	
	/**
	 * Running extremes filled by printTempRows or printPointRecords and printed by printSignature;
	 * they only hold real values after a row printer has seen a record.
	 */
	private double maxTemp = 0,minTemp = 0,maxHum = 0,minHum = 0;
	private void printSignature() {
		// Each extreme is shown with the point where it was first reached, because the comparisons
		// are strict and later equal values don't replace it. Humidity lines appear only when
		// humidity is enabled, matching the layout chosen in printReport.
		String singatures = appendLine("最大温度值：" + formatTemp(maxTemp) + "℃ [ 测点：" + maxTempSubid + " ]")
							+ appendLine("最小温度值：" + formatTemp(minTemp) + "℃ [ 测点：" + minTempSubid + " ]");
		if (Boolean.parseBoolean(spHelper.load(deviceSn).humidityEnabled)) {
			singatures = singatures + appendLine("最大湿度值：" + formatTemp(maxHum) + " % [ 测点：" + maxHumSubid + " ]")
								  + appendLine("最小湿度值：" + formatTemp(minHum) + " % [ 测点：" + minHumSubid + " ]");
		}
		// The blank lines leave room for the two parties to sign under their labels.
		singatures = singatures + blankLine + appendLine("            签字区") + 
				appendLine("送货方：        收货方：") + blankLine + blankLine + blankLine + 
				blankLine + blankLine + appendLine("       示例公司  始终如一") + blankLine + blankLine;
		MainActivity.bluetoothService.sendToPrinter(singatures);
	}
	
	private String buildTableTitle(){
		String tableName = "";
		// The header spacing changes with the seconds setting so the titles line up with the wider
		// or narrower time column.
		if(Boolean.parseBoolean(spHelper.load(deviceSn).printSecondsEnabled)){
			tableName = "测点  时间      温度℃";
		}else{
			tableName = "测点    时间    温度℃";
		}
		if (Boolean.parseBoolean(spHelper.load(deviceSn).humidityEnabled)) {
			tableName = appendLine(tableName + "  湿度%");
		} else {
			tableName = appendLine(tableName);
		}
		tableName = tableName + separatorLine;
		return tableName;
	}
	
	private void printSummaryHeader(List<String> subids){
		String headers = buildHeader(subids) + buildTableTitle();
		MainActivity.bluetoothService.sendToPrinter(headers);
	}
	
	private void printTempRows(List<String> subids){
		String 	lastDateStr = "";
		// The first matching record seeds all four extremes and their points, so a selection with
		// a single reading reports it as both minimum and maximum.
		boolean firstRecord=false;
		for (String subid : subids) {
			for (Humiture humiture : humitures) {
				if (humiture.getSubid().equals(subid)) {
					if (!firstRecord) {
						firstRecord = true;
						minTemp = maxTemp = Double.parseDouble(humiture.getTem());
						maxHum = minHum = Double.parseDouble(humiture.getHum());
						minTempSubid = humiture.getSubid();
						maxTempSubid = humiture.getSubid();
						minHumSubid = humiture.getSubid();
						maxHumSubid = humiture.getSubid();
					}
					
					double temp = Double.parseDouble(humiture.getTem());
					double hum = Double.parseDouble(humiture.getHum());
					if (temp > maxTemp) {
						maxTemp = temp;
						maxTempSubid = humiture.getSubid();
					}
					if (temp < minTemp) {
						minTemp = temp;
						minTempSubid = humiture.getSubid();
					}
					if (hum > maxHum) {
						maxHum = hum;
						maxHumSubid = humiture.getSubid();
					}
					if (hum < minHum) {
						minHum = hum;
						minHumSubid = humiture.getSubid();
					}
					String datestr = formatDate(humiture.getPrint_time());
					// A date line is printed only when the date changes. Because lastDateStr
					// carries across points, a new point that starts on the same date gets no date
					// line of its own.
					if (!datestr.equals(lastDateStr)) {
						lastDateStr = datestr;
						MainActivity.bluetoothService.sendToPrinter(appendLine(datestr));
					}
					MainActivity.bluetoothService.sendToPrinter(formatRow(temp, hum, formatTime(humiture.getPrint_time()),humiture.getSubid()));
				}
			}
			// A separator closes each point's block, even when that point had no matching records.
			MainActivity.bluetoothService.sendToPrinter(separatorLine);
		}
	}
	
	private String buildTwoColumnTitle(){
		String tableName = "";
		if(Boolean.parseBoolean(spHelper.load(deviceSn).printSecondsEnabled)){
			tableName = "时间    ℃温度  时间    ℃温度";
		}else{
			tableName = "时间    温度℃  时间    温度℃";
		}
		return appendLine(tableName) + separatorLine;
	}
	
	private void printColumnHeader(List<String> subids){
		MainActivity.bluetoothService.sendToPrinter(buildHeader(subids) + buildTwoColumnTitle());
	}
	
	/**
	 * State for the two-column layout, shared across printPointRecords calls; printReport resets
	 * lastTime, lastSubid and firstRecord before each report.
	 */
	String lastTime = "";
	String lastSubid = "";
	boolean firstRecord;
	List<Humiture> pendingHumitures = new ArrayList<Humiture>();
	/**
	 * Pairs readings. The first call parks a reading in pendingHumitures and prints nothing. The
	 * next call prints the parked reading and this one side by side, then empties the buffer, so
	 * the list holds zero or one entry.
	 */
	private void printRow(Humiture humiture){
		if (pendingHumitures.size() >= 1) {
			Humiture lastHumiture = pendingHumitures.get(0);
			String firstTemp = formatTemp(Double.parseDouble(lastHumiture.getTem()));
			String firstTime = formatTime(lastHumiture.getPrint_time());
			String lastTemp = formatTemp(Double.parseDouble(humiture.getTem()));
			String lastTime = formatTime(humiture.getPrint_time());
			StringBuilder temp = new StringBuilder();
			StringBuilder space = new StringBuilder();
			// The local lastTime here shadows the field of the same name, which this method leaves
			// untouched. Example without seconds: 08:30 gets five spaces, 25.3 two spaces, 08:35
			// five spaces, and the closing 24.9 is appended unpadded.
			int[] tabs = new int[]{10,6,10,6};
			String[] strs = new String[]{firstTime, firstTemp, lastTime, lastTemp};
			for (int i = 0; i < strs.length - 1; i++) {
				String str = strs[i];
				int difference = tabs[i] - str.length();
				space.delete(0, space.length());
				for (int j = 0; j < difference; j++) {
					space.append(" ");
				}
				temp.append(str).append(space.toString());
			}
			temp.append(strs[strs.length - 1]);
			MainActivity.bluetoothService.sendToPrinter(appendLine(temp.toString()));
			pendingHumitures.clear();
		}else{
			pendingHumitures.add(humiture);
		}
	}
	
	/**
	 * Prints a parked, unpaired reading alone on its line, with the time padded to 10, so an odd
	 * reading count is not lost at a date change or at the end of a point.
	 */
	private void flushPending(){
		if (pendingHumitures.size() >= 1) {
			Humiture humiture = pendingHumitures.get(0);
			String div = formatTemp(Double.parseDouble(humiture.getTem()));
			String in_time = formatTime(humiture.getPrint_time());
			int difference = 10 - in_time.length();
			StringBuilder builder = new StringBuilder();
			for (int j = 0; j < difference; j++) {
				builder.append(" ");
			}
			String temp = in_time + builder.toString() + div;
			MainActivity.bluetoothService.sendToPrinter(appendLine(temp));
			pendingHumitures.clear();
		}
	}
	
	/**
	 * Drops a parked reading without printing it; printReport calls this before each point.
	 */
	private void clearPending(){
		pendingHumitures.clear();
	}
	
	private void printPointRecords(String subid){
		for (Humiture humiture : humitures) {
			if (humiture.getSubid().equals(subid)) {
				if (!firstRecord) {
					firstRecord = true;
					minTemp = maxTemp = Double.parseDouble(humiture.getTem());
					maxHum = minHum = Double.parseDouble(humiture.getHum());
					minTempSubid = humiture.getSubid();
					maxTempSubid = humiture.getSubid();
					minHumSubid = humiture.getSubid();
					maxHumSubid = humiture.getSubid();
				}
				
				double temp = Double.parseDouble(humiture.getTem());
				double hum = Double.parseDouble(humiture.getHum());
				if (temp > maxTemp) {
					maxTemp = temp;
					maxTempSubid = humiture.getSubid();
				}
				if (temp < minTemp) {
					minTemp = temp;
					minTempSubid = humiture.getSubid();
				}
				if (hum > maxHum) {
					maxHum = hum;
					maxHumSubid = humiture.getSubid();
				}
				if (hum < minHum) {
					minHum = hum;
					minHumSubid = humiture.getSubid();
				}
				
				String subFromDb = humiture.getSubid();
				// On a change of point, a point header is printed and lastTime is cleared, so the
				// next record prints its date again under the new header.
				if (!subFromDb.equals(lastSubid)) {
					lastSubid = subFromDb;
					MainActivity.bluetoothService.sendToPrinter(appendLine("测点：" + lastSubid));
					lastTime = "";
				}
				String datestr = formatDate(humiture.getPrint_time());
				// On a new date the parked reading is flushed first, so a pair never spans two
				// dates and each reading sits under its own date line.
				if (!datestr.equals(lastTime)) {
					lastTime = datestr;
					flushPending();
					MainActivity.bluetoothService.sendToPrinter(appendLine(lastTime));
				}
				printRow(humiture);
			}
		}
	}
	private void printReport(List<String> selectedSubids) {
		if(!MainActivity.printerConnected){
			Toast.makeText(context,"打印机未连接！", Toast.LENGTH_LONG).show();
			return;
		}
		if (humitures == null || humitures.isEmpty() || selectedSubids == null || selectedSubids.isEmpty()) {
			Toast.makeText(context, "没有可打印的数据！", Toast.LENGTH_LONG).show();
			return;
		}
		// The humidity setting selects the layout: one reading per row with a humidity column,
		// otherwise two readings per row with no humidity.
		if (Boolean.parseBoolean(spHelper.load(deviceSn).humidityEnabled)) {
			printSummaryHeader(selectedSubids);
			printTempRows(selectedSubids);
		} else {
			printColumnHeader(selectedSubids);
			// Resets the shared two-column state so a previous report's last point or date cannot
			// suppress headers in this one.
			lastTime = "";
			lastSubid = "";
			firstRecord = false;
			for (String subid : selectedSubids) {
				clearPending();
				printPointRecords(subid);
				flushPending();
				MainActivity.bluetoothService.sendToPrinter(separatorLine);
			}
		}
		// Runs last because it prints the extremes the row printers have just computed.
		printSignature();
	}
	
	private ArrayList<deviceListItem> fillList(ArrayList<deviceListItem> items,List<Humiture> records){
		// Adds one row per record, each rendered by the record itself from the saved channel and
		// humidity setting, then scrolls the list back to the top.
		boolean showHum = Boolean.parseBoolean(spHelper.load("").humidityEnabled);
		for(Humiture hum:records){
			items.add(new deviceListItem(hum.toViewFormatString(spHelper.load("").channel,showHum), true, 0, false));
			adapter.notifyDataSetChanged();
		}
		listView.setSelection(0);
		return items;
	}
	
	private void setDialogShowing(DialogInterface dialogInterface,boolean value){
		try{
	    	Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
	        field.setAccessible(true);
	        field.set(dialogInterface, value);
	        }catch(Exception e){
	                e.printStackTrace();
	        }
	}
	/**
	 * Lets showQueryDialog hand control back once a non-empty point selection has been confirmed.
	 */
	interface ConfirmCallback{
    	public void onConfirm();
    }
	
	private ConfirmCallback confirmCallback = new ConfirmCallback(){

		@Override
		public void onConfirm() {
			// Copies the query inputs into queryArgs, replaces any held query thread and shows the
			// progress bar until resultHandler hides it.
			queryArgs = new String[]{customCode, startTime, endTime};
			if(queryThread != null && !queryThread.isInterrupted()){
				queryThread.interrupt();
				queryThread = null;
			}
			progressBar.setVisibility(View.VISIBLE);
			queryThread = new QueryThread();
			queryThread.start();
		}
		
	};
	
	private void showQueryDialog(ConfirmCallback cb){
		final ConfirmCallback callback = cb;
		// Lists the points that have records in the range; the dialog labels its rows from the
		// cursor's subid column.
		final Cursor cursor = dbManager.querySubidTimeCursor(new String[]{customCode, startTime, endTime});
		// Recreated on every query, so the selection always starts empty. It replaces the one the
		// loaded records came from only when confirmed.
		final List<String> chosenSubids = new ArrayList<String>();
		if(cursor.getCount() > 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("选择测点");
			builder.setMultiChoiceItems(cursor, "in_time","subid", new DialogInterface.OnMultiChoiceClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which, boolean checked) {
					// Positions the cursor on the clicked row: moveToFirst, then move(which) lands
					// on row which, so which 2 reads the third point.
					cursor.moveToFirst();
					cursor.move(which);
					if(checked){
						chosenSubids.add(cursor.getString(cursor.getColumnIndex("subid")));
					}else{
						// Unchecking removes one equal entry, undoing the add made when the row
						// was checked.
						chosenSubids.remove(cursor.getString(cursor.getColumnIndex("subid")));
					}
				}
			});
			// The empty listener only makes the button exist; its real handler is attached after
			// show().
			builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	
			    }
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					// The cursor stays open while the dialog shows because the list reads from it;
					// every dismissal, including cancel, closes it.
					cursor.close();
				}
			});
			dialog.show();
			// A listener set on the button after show() replaces the built-in one, so the dialog
			// stays open when nothing is selected instead of dismissing.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if(chosenSubids.size() <= 0){
						Toast.makeText(context,"请至少选择一个测点", Toast.LENGTH_LONG).show();
					}else{
						// Only a confirmed, non-empty selection replaces selectedSubids;
						// cancelling keeps the previous selection.
						selectedSubids = chosenSubids;
						callback.onConfirm();
						dialog.cancel();
					}
				}
			});
		}else{
			// With no points in range no dialog is shown, so the cursor is closed here at once.
			cursor.close();
			Toast.makeText(context, "没有数据！", Toast.LENGTH_LONG).show();
		}
	}

	private class QueryThread extends Thread{
		@Override
		public void run() {
			// Runs the database query off the UI thread and writes the result into the shared
			// humitures field; the message tells resultHandler to read it on the UI thread.
			humitures = dbManager.queryBySubids(selectedSubids,queryArgs);
			message = resultHandler.obtainMessage();
			message.what = 1001;
			resultHandler.sendMessage(message);
		}
	}
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views; it does not check the what code.
	 */
	private Handler resultHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
    		Toast.makeText(RecordActivity.this, "查找数据"+(humitures == null ? 0 : humitures.size())+"条！", Toast.LENGTH_LONG).show();
    		// A null or empty result leaves the previous list in place, and only the toast reports
    		// zero.
    		if(humitures != null && !humitures.isEmpty()){
    			listItems.clear();
    			listItems = fillList(listItems,humitures);
    		}
			// The query has finished by now; dropping the reference means the next confirm starts
			// without interrupting anything.
			if(queryThread != null && !queryThread.isInterrupted()){
				queryThread.interrupt();
				queryThread = null;
			}
			progressBar.setVisibility(View.GONE);
		}
	};
}
