/*
 * Reads the meter's configuration one attribute at a time, since each CmdType carries a list of
 * attribute ids. getConfigReadCommand builds a GET command for the current type and position, then
 * returns null until clearInProgressFlag confirms the matching reply or CMD_MAX_RESPONSE_TIME
 * passes; after a timeout the same command is sent again. Confirmed replies advance the position
 * and, past the end of a list, the type, in the order ADDR, COUPON, TYPE, NAME, COMPO, CT_TYPE,
 * MEAUS, DIN_ID, TARIFF. Finishing TARIFF sets readFinish and broadcasts a config update.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class EmberMeterConfigRead {
	private final String TAG = EmberMeterConfigRead.class.getSimpleName();
	
	private byte[] currentMACAddr;
	private boolean cmdInProgress = false;
	private long cmdRequestTimeOut = 0l; //Timeout in 2 seconds
	private Constants.CmdType mCmdType = Constants.CmdType.ADDR;
	private int mReadingPosition = 0;
	private boolean readFinish = false;
	public boolean IsReadFinish(){
		return readFinish;
	}
	public boolean readInProgress(){
		return cmdInProgress;
	}
	public byte[] getConfigReadCommand(){
		// A pending request is only reissued after its deadline passes, so calling this in a
		// polling loop returns null until the reply arrives or times out.
		if (!cmdInProgress || cmdRequestTimeOut < System.currentTimeMillis()){
			try {
				cmdRequestTimeOut = System.currentTimeMillis() + Constants.CMD_MAX_RESPONSE_TIME;
				cmdInProgress = true;
				return getCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
		
	}
	private byte[] getCommand(){
		// The default layout is length, command, two cluster id bytes, 0x00 and the attribute id;
		// only the first i bytes are sent, and i is written into byte 0.
		byte[] cmdWithPayLoad = new byte[Constants.MAX_REQUEST_LEN];
		cmdWithPayLoad[1] = Constants.GET_ATT_CMD;
		cmdWithPayLoad[2] = Constants.CLUSTER_ID_1;
		cmdWithPayLoad[3] = Constants.CLUSTER_ID_2;
		cmdWithPayLoad[4] = 0x00;
		cmdWithPayLoad[5] = mCmdType.getData()[mReadingPosition];
		
		int i = Constants.GET_ATT_CMD_LEN;
		switch (mCmdType) {
		case MEAUS:
			cmdWithPayLoad[1] = Constants.GET_MEASU_CMD;
			cmdWithPayLoad[2] = mCmdType.getData()[mReadingPosition];
			cmdWithPayLoad[3] = Constants.MEASU_POWER_TYPE;
			i = Constants.GET_MEASU_CMD_LEN;
			break;
		case ADDR:
			cmdWithPayLoad[1] = Constants.INIT_CMD;
			cmdWithPayLoad[2] = Constants.INIT_CMD_PAYLOAD;
			i = Constants.KEEP_ALIVE_CMD_LEN;
			break;
		case CT_TYPE:
			cmdWithPayLoad[3] = Constants.CLUSTER_ID_NEW_2;
			break;
		default:
			break;
		}
		
		cmdWithPayLoad[0] = (byte) i;
			
		byte[] cmd = new byte[i];
		System.arraycopy(cmdWithPayLoad, 0, cmd, 0, cmd.length);
		Log.d(TAG, "Read Command:" + HexData.hexToString(cmd));
				
		return EmberMeterCommands.generateCommand(cmd);		
	}
	public void clearInProgressFlag(Constants.CmdType cmdType, int readPos, Context context){
		// A reply for any other type or position is stale and leaves the state unchanged.
		if(cmdType != mCmdType || readPos != mReadingPosition) {
			return;
		}	
		doNextCmd(context);
		// The sequence advances before the flag clears, so the next getConfigReadCommand call
		// builds the following attribute's request.
		cmdInProgress = false;
	}	
	private void doNextCmd(Context context){
		mReadingPosition++;
		if(mReadingPosition == mCmdType.getData().length){
			mReadingPosition = 0;
			
			//reach end
			switch (mCmdType) {
			
			case ADDR:					
				mCmdType = Constants.CmdType.COUPON;
				break;
			case COUPON:					
				mCmdType = Constants.CmdType.TYPE;
				break;
			case TYPE:					
				mCmdType = Constants.CmdType.NAME;
				break;
			case NAME:					
				mCmdType = Constants.CmdType.COMPO;
				break;
			case COMPO:
				mCmdType = Constants.CmdType.CT_TYPE;
				break;
			case CT_TYPE:					
				mCmdType = Constants.CmdType.MEAUS;
				break;
			case MEAUS:
				mCmdType = Constants.CmdType.DIN_ID;
				break;
			case DIN_ID:					
				mCmdType = Constants.CmdType.TARIFF;
				break;
			case TARIFF:
				mCmdType = Constants.CmdType.ADDR;
				
				readFinish = true;	
				
				Intent msgIntent = new Intent("embermeter_config_update");
				context.sendBroadcast(msgIntent);				
				break;
			default:
				break;
			}
		}
	}
	
	public void resetAllCmd(){
		currentMACAddr = null;
		cmdInProgress = false;
		cmdRequestTimeOut = 0l;
		mCmdType = Constants.CmdType.ADDR;
		mReadingPosition = 0;
		readFinish = false;
	}		
	/**
	 * When the second byte is 0x20, drops the first two bytes and prepends prefix bytes 2 to 5, so
	 * {x, 0x20, a, b} becomes {0xFD, 0x00, 0x00, 0x20, a, b}; any other input returns null.
	 */
	public byte[] addAttributeDataToClearInProgressFlag(byte[] byteValue){
		byte[] newByteValue = null;
		byte[] prefix = {0x06, 0x20, (byte) 0xFD, 0x00, 0x00, 0x20};
		
		Log.d(TAG, "addAttributeDataToClearInProgressFlag :" + HexData.hexToString(byteValue));
		
		if(byteValue != null && byteValue.length >= 2 && byteValue[1] == 0x20 ){
			newByteValue = new byte[byteValue.length - 2 + prefix.length - 2];					
			System.arraycopy(prefix, 2, newByteValue, 0, 4);	
			
			if(byteValue.length > 2){
				System.arraycopy(byteValue, 2, newByteValue, 4, byteValue.length - 2);
			}			
		}
		return newByteValue;
	}
	
	public boolean IsSameMACAddr(byte[] macAddr){
		// Arrays.equals already compares lengths; this line also returns false when either address
		// is null, including before any current address has been set.
		if(macAddr == null || currentMACAddr == null || macAddr.length != currentMACAddr.length) return false;
		
		return Arrays.equals(macAddr, currentMACAddr);
	}
	public void setCurrentMACAddr(byte[] macAddr){
		this.currentMACAddr = macAddr;
	}
}
