/*
 * Polls meter measurements by cycling a reading index through 1 to 5 and sending a four-byte
 * GET_MEASU command for each index. getConfigMeasCommand returns null while a command is
 * unanswered and unexpired. clearInProgressFlag moves to the next index once a reply arrives whose
 * first byte matches the current one. The state is static and shared by all instances.
 */
package com.drameto.embermeter.installer.util;

import android.util.Log;

import java.util.Arrays;

public class EmberMeterMeasurementRead {
	private static final String TAG = "EmberMeterMeasurementRead";
	private static final byte METER_READING_INDEX = 1;
	private byte[] currentMACAddr;
	private static boolean cmdInProgress = false;
	private static long cmdRequestTimeOut = 0l; //Timeout in 2 seconds	
	static int mReadingPosition = METER_READING_INDEX;
	
	static byte[] DEFAULT_MEASU_CMD = {Constants.GET_MEASU_CMD_LEN, Constants.GET_MEASU_CMD, METER_READING_INDEX, Constants.MEASU_POWER_TYPE};
	
	static byte[] CMD_GLOBAL = DEFAULT_MEASU_CMD;
	public boolean readInProgress(){
		return cmdInProgress;
	}
	public static byte[] getConfigMeasCommand(){
		if (!cmdInProgress || cmdRequestTimeOut < System.currentTimeMillis()){
			// Byte 2 carries the reading index, so each request names the reading being asked for.
			CMD_GLOBAL[2] = (byte) mReadingPosition;
			cmdRequestTimeOut = System.currentTimeMillis() + Constants.CMD_MAX_RESPONSE_TIME;
			cmdInProgress = true;
			
			Log.d(TAG, "getConfigMeasCommand :" + HexData.hexToString(CMD_GLOBAL));
			return EmberMeterCommands.generateCommand(CMD_GLOBAL);
		}
		else{
			return null;
		}
		
	}	
	public void clearInProgressFlag(byte[] measuData){
		if( measuData[0] != mReadingPosition) {
			return;
		}	
		doNextCmd();
		cmdInProgress = false;
	}	
	private void doNextCmd(){
		mReadingPosition++;
		// After index 5 the position wraps back to METER_READING_INDEX, giving the order 1, 2, 3,
		// 4, 5, 1.
		if(mReadingPosition == 6){
			mReadingPosition = METER_READING_INDEX;
		}
	}	
	private void resetAllCmd(){
		cmdInProgress = false;
		cmdRequestTimeOut = 0l;
		mReadingPosition = 0;
		CMD_GLOBAL = DEFAULT_MEASU_CMD;
	}		

	public boolean IsSameMACAddr(byte[] macAddr){
		if(macAddr == null || currentMACAddr == null || macAddr.length != currentMACAddr.length) return false;
		
		return Arrays.equals(macAddr, currentMACAddr);
	}
	public void setCurrentMACAddr(byte[] macAddr){
		this.currentMACAddr = macAddr;
	}
}
