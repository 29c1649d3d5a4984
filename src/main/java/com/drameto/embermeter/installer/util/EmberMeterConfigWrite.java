/*
 * Writes a DinConfig to the meter one attribute at a time, in the same way the read sequencer
 * works. getConfigWriteCommand builds a SET command whose value comes from the config for the
 * current type and channel position, then returns null until clearInProgressFlag confirms the
 * matching reply or the timeout elapses. The sequence runs TYPE, NAME, COMPO, SUMMED, CT_TYPE,
 * DIN_ID, COUPON, INSTALL_ID and INSTALL_DATE, and ends at TARIFF, which sends nothing and only
 * marks the write finished. resetAllCmd supplies the config and must run before the first command.
 * The progress fields are static, so every instance shares one sequence.
 */
package com.drameto.embermeter.installer.util;

import android.util.Log;

import java.util.Arrays;

public class EmberMeterConfigWrite {
	private static final String TAG = "EmberMeterConfigWrite";
	private DinConfig mConfig;
	private byte[] currentMACAddr;
	private static boolean cmdInProgress = false;
	private static long cmdRequestTimeOut = 0l; //Timeout in 2 seconds
	private static Constants.CmdType mCmdType = Constants.CmdType.TYPE;
	static int mPosition = 0;
	private static boolean writeFinish = false;
	public static boolean IsWriteFinish(){
		return writeFinish;
	}
	
	public boolean readInProgress(){
		return cmdInProgress;
	}
	public byte[] getConfigWriteCommand(){
		if (!cmdInProgress || cmdRequestTimeOut < System.currentTimeMillis()){

			cmdRequestTimeOut = System.currentTimeMillis() + Constants.CMD_MAX_RESPONSE_TIME;
			cmdInProgress = true;
			return getCommand();
		}
		else{
			return null;
		}
		
	}
	private byte[] getCommand(){
		byte[] cmdWithPayLoad = new byte[Constants.MAX_REQUEST_LEN];
		cmdWithPayLoad[1] = Constants.SET_ATT_CMD;
		cmdWithPayLoad[2] = Constants.CLUSTER_ID_1;
		cmdWithPayLoad[3] = Constants.CLUSTER_ID_2;
		cmdWithPayLoad[4] = 0x00;
		cmdWithPayLoad[5] = mCmdType.getData()[mPosition];
		// Value bytes start after the six header bytes, and i tracks the total length that ends up
		// in byte 0.
		int i = 6;
		switch (mCmdType) {
		
		case ADDR:
			break;
		case COUPON:
			String couponCode = mConfig.getCouponCode();
			if(couponCode != null){
				// Strings are sent as their UTF-8 bytes with no terminator, and the length byte
				// marks where they end; a null string or encoding leaves just the header.
				byte[] codeBuf = Utf8Charset.encodeUTF8(couponCode);
				if(codeBuf != null)	{
					System.arraycopy(codeBuf, 0, cmdWithPayLoad, i, codeBuf.length);
					i += codeBuf.length;
				}
			}		
			break;
		case TYPE:
			// mPosition doubles as the channel index for per-channel attributes, so the attribute
			// id and the channel value come from the same position.
			cmdWithPayLoad[i++] = mConfig.getChannel(mPosition).getLoadType();
			break;
		case NAME:					
			String name = mConfig.getChannel(mPosition).getNameToWrite();
			if(name != null){
				byte[] nameBuf = Utf8Charset.encodeUTF8(name);
				if(nameBuf != null)	{
					System.arraycopy(nameBuf, 0, cmdWithPayLoad, i, nameBuf.length);
					i += nameBuf.length;
				}
			}						
			break;
		case COMPO:
			byte[] compoDeviceListBuf = HexData.intToByteArrayReverse(mConfig.getChannel(mPosition).getControlledLoadDevices());
			System.arraycopy(compoDeviceListBuf, 0, cmdWithPayLoad, i, compoDeviceListBuf.length);
			i += compoDeviceListBuf.length;		
			break;
		case CT_TYPE:	
			cmdWithPayLoad[3] = Constants.CLUSTER_ID_NEW_2;
			
			int ctType = mConfig.getChannel(mPosition).getCtType();
			// A CT type of zero or less writes no value, only the header with the alternate
			// cluster byte.
			if(ctType > 0){
				byte[] ctBuf = HexData.intToByteArrayReverse(ctType);
				System.arraycopy(ctBuf, 0, cmdWithPayLoad, i, ctBuf.length);
				i += ctBuf.length;	
			}						
			break;
		case MEAUS:
			break;
		case TARIFF:
			// Reaching TARIFF sends no command and returns null; writeFinish tells the caller the
			// sequence is complete.
			writeFinish = true;
			return null;
		case DIN_ID:
			cmdWithPayLoad[i++] = (byte) mConfig.getDin();
			break;
		case INSTALL_ID:
			String installID = mConfig.getInstallerID();
			if(installID != null){
				byte[] strBuf = Utf8Charset.encodeUTF8(installID);
				if(strBuf != null)	{
					System.arraycopy(strBuf, 0, cmdWithPayLoad, i, strBuf.length);
					i += strBuf.length;
				}
			}				
			
			break;
		case INSTALL_DATE:
			// seconds elapsed since 2000-01-01 UTC
			byte[] installDateBuf = HexData.convertSecondToByteArray((System.currentTimeMillis() - Common.getMilliForYear2000("UTC") )/1000);
			System.arraycopy(installDateBuf, 0, cmdWithPayLoad, i, installDateBuf.length);
			i += installDateBuf.length;		
			
			break;
		case SUMMED:
			cmdWithPayLoad[i++] = mConfig.getChannel(mPosition).getSummedByte();
			break;
		default:
			break;
		}
		
		// For example, a TYPE write gives the 7-byte command 7, SET_ATT_CMD, two cluster bytes,
		// 0x00, attribute id, load type, before CRC and COBS framing.
		cmdWithPayLoad[0] = (byte) i;
		
		byte[] cmd = new byte[i];
		System.arraycopy(cmdWithPayLoad, 0, cmd, 0, cmd.length);
		Log.d(TAG, "getCommand:" + HexData.hexToString(cmd));
		return EmberMeterCommands.generateCommand(cmd);
	}	
	
	public void clearInProgressFlag(Constants.CmdType cmdType, int readPos){
		// Only a reply for the current type and position advances the sequence; any other reply is
		// ignored.
		if(cmdType != mCmdType || readPos != mPosition) {
			return;
		}	
		doNextCmd();
		cmdInProgress = false;
	}	
	private void doNextCmd(){
		mPosition++;
		if(mPosition == mCmdType.getData().length){
			mPosition = 0;
			
			//reach end
			switch (mCmdType) {
			
			case TYPE:					
				mCmdType = Constants.CmdType.NAME;
				break;
			case NAME:					
				mCmdType = Constants.CmdType.COMPO;
				break;
			case COMPO:
				mCmdType = Constants.CmdType.SUMMED;
				break;
			case SUMMED:
				mCmdType = Constants.CmdType.CT_TYPE;
				break;
			case CT_TYPE:					
				mCmdType = Constants.CmdType.DIN_ID;
				break;
			case DIN_ID:					
				mCmdType = Constants.CmdType.COUPON;
				break;		
			case COUPON:		
				mCmdType = Constants.CmdType.INSTALL_ID;
				break;
			case INSTALL_ID:  
				mCmdType = Constants.CmdType.INSTALL_DATE;
				break;
			case INSTALL_DATE:				
				mCmdType = Constants.CmdType.TARIFF;
				break;
			case TARIFF:
				mCmdType = Constants.CmdType.TYPE;
				writeFinish = true;
				break;
			default:
				break;
			}			
		}
	}	
	
	public void resetAllCmd(DinConfig config){
		mConfig = config;
		currentMACAddr = null;
		cmdInProgress = false;
		cmdRequestTimeOut = 0l;
		mCmdType = Constants.CmdType.TYPE;
		mPosition = 0;
		writeFinish = false;
	}	
	
	public boolean IsSameMACAddr(byte[] macAddr){
		if(macAddr == null || currentMACAddr == null || macAddr.length != currentMACAddr.length) return false;
		
		return Arrays.equals(macAddr, currentMACAddr);
	}
	public void setCurrentMACAddr(byte[] macAddr){
		this.currentMACAddr = macAddr;
	}
}
