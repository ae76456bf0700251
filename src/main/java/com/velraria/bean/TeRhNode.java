/*
 * Mutable list entry for one node, with all fields public. It holds the latest te and rh strings,
 * their warning flags, the online state and the save timestamps.
 */
package com.velraria.bean;

public final class TeRhNode
{//设备列表数据结构

	public String id;
	public String dataFlag;
	public int onlineTime;//最近一次设备上线时间
	public int updateTime;//最近一次刷新
	public String te;
	public String rh;
	public boolean isOnline = true;
	public boolean isWarningSaveState;//是否告警保存状态
	public boolean teIsWarning;
	public boolean rhIsWarning;
	public int lastSaveTime;//最后一次保存记录的时间
	
	/**
	 * A new node starts online, with updateTime equal to onlineTime, not in warning-save state,
	 * and with lastSaveTime 0.
	 */
	public TeRhNode(String xId, String xDataFlag, int xOnlineTime, String xTe, boolean xTeIsWarning, String xRh, boolean xRhIsWarning)
	{
		id = xId;
		dataFlag = xDataFlag;
		onlineTime = xOnlineTime;
		updateTime = xOnlineTime;
		te = xTe;
		rh = xRh;
		teIsWarning = xTeIsWarning;
		rhIsWarning = xRhIsWarning;
		isOnline = true;
		isWarningSaveState = false;
		lastSaveTime = 0;
	}
	
	/**
	 * Copies every field. The String values are shared, which is harmless because Strings are
	 * immutable.
	 */
	public TeRhNode(TeRhNode xObj)
	{
		id = xObj.id;
		dataFlag = xObj.dataFlag;
		onlineTime = xObj.onlineTime;
		updateTime = xObj.updateTime;
		te = xObj.te;
		rh = xObj.rh;
		teIsWarning = xObj.teIsWarning;
		rhIsWarning = xObj.rhIsWarning;
		isOnline = xObj.isOnline;
		isWarningSaveState = xObj.isWarningSaveState;
		lastSaveTime = xObj.lastSaveTime;
	}
	
	
}
