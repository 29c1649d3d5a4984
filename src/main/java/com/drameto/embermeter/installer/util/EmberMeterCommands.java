/*
 * Frames outgoing commands and parses incoming meter packets: generateCommand appends a
 * CRC-16/CCITT-FALSE checksum, high byte first, and COBS-encodes the result. processResponse
 * collects received bytes one at a time into a shared static buffer until a zero delimiter, then
 * checks the frame length, COBS-decodes and verifies the CRC. It then passes the packet to
 * ProcessEmberMeterResponce, which broadcasts the payload of each recognised response type.
 * processResponse is synchronized because every caller shares the buffer and its index.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmberMeterCommands {
	private static String TAG = "EmberMeterCommands";
	public static byte[] getKeepAliveCommand() {
		return generateCommand(Constants.INIT_CMD_T);
	}
	public static byte[] generateCommand(byte[] cmd){
		byte[] cmdWithCrc = crc16_CCITT_false(cmd);
		
		return COBS_Util.cobs_encode(cmdWithCrc);
	}
	private static byte[] crc16_CCITT_false(byte[] byteData){
		byte[] byteDataAndCRC = new byte[byteData.length + Constants.CRC_LEN];		
		System.arraycopy(byteData, 0, byteDataAndCRC, 0, byteData.length);	
		
		int crc = crc16_CCITT_false(byteData, 0, byteData.length);
		// CRC is appended high byte first
		byteDataAndCRC[byteData.length] = (byte) ((crc>>8) & 0x000000ff);
		byteDataAndCRC[byteData.length + 1] = (byte) (crc & 0x000000ff);		
		
		return byteDataAndCRC;				
	}
	/**
	 * Standard CRC-16/CCITT-FALSE: initial value 0xFFFF, polynomial 0x1021, most significant bit
	 * first, no final XOR; the well-known check value for the ASCII string "123456789" is 0x29B1.
	 */
	private static int crc16_CCITT_false(byte[] buf, int offset, int len) {
		int crc = 0xffff;
		int poly = 0x1021;
		for (int pos = 0; pos < len; pos++) {
			// A negative byte sign-extends into bits above 15, but shifts only move bits left, so
			// those high bits never reach the low 16 and the final mask discards them.
			crc ^= buf[offset + pos] << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) > 0) {
					crc = (crc << 1) ^ poly;
				} else {
					crc <<= 1;
				}
			}
		}
		return (crc & 0xffff);
	}
	private static boolean validateResponseMsgLen(byte[] resp){
		// The first decoded byte is the packet length L, and COBS keeps it at index 1 when it is
		// non-zero. The frame also holds the code byte, two CRC bytes and the zero delimiter, so
		// it needs at least L + 4 bytes; for example, L = 6 needs 10.
		return resp.length > 2 && (resp.length - 4 >= resp[1]);		
	}
	private static byte[] check_crc16_CCITT_false(Context context, byte[] byteData, int offset, int len){
		// Rejects a buffer too short to hold len bytes plus the two CRC bytes, so the reads of
		// byteData[len] and byteData[len + 1] stay in range.
		if(byteData == null || len < 0 || byteData.length < (len + Constants.CRC_LEN)) return null;
		
		byte[] data_without_crc = null;
		try {
			int crc = (crc16_CCITT_false(byteData, offset, len)&0x0000ffff);
			
			// The received CRC sits right after the len data bytes, high byte first, matching how
			// crc16_CCITT_false(byte[]) appends it.
			int crc_on_device = (byteData[len]<<8 & 0x0000ffff) | (byteData[len + 1] & 0x000000ff);
		
			if(crc == crc_on_device){
				data_without_crc = new byte[len];		
				System.arraycopy(byteData, 0, data_without_crc, 0, len);
				return data_without_crc;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "check_crc16_CCITT_false return null");
		return null;						
	}
	private static byte[] mResponse = new byte[Constants.MAX_RESPONSE_LEN];
	private static int responseIndex = 0;
	public synchronized static void processResponse(byte byteData, Context context){	
		
		mResponse[responseIndex] = byteData;
		responseIndex = responseIndex + 1;
		boolean shouldStartNewPacket = false;
		
		// a zero byte terminates a COBS-encoded packet
		if (byteData == 0){
			byte[] msgBeforeDecode = new byte[responseIndex];
			System.arraycopy(mResponse, 0, msgBeforeDecode, 0, responseIndex);
			Log.d(TAG, "processResponse :" + HexData.hexToString(msgBeforeDecode));
			if(validateResponseMsgLen(msgBeforeDecode)){
				byte[] cmdWithCrcData = COBS_Util.cobs_decode(msgBeforeDecode);
				if(cmdWithCrcData != null){					
					byte[] validData = check_crc16_CCITT_false(context, cmdWithCrcData, 0, cmdWithCrcData[0]);			
					if(validData != null){
						//send to handler
						ProcessEmberMeterResponce(context, validData);
					}	
				}
			}
			
			shouldStartNewPacket =true;
		}
		if (shouldStartNewPacket || responseIndex >= Constants.MAX_RESPONSE_LEN){
			// No delimiter arrived before the buffer filled, so the partial packet is logged and
			// dropped rather than decoded.
			if(responseIndex >= Constants.MAX_RESPONSE_LEN){	
				Log.d(TAG, "skipped :" + HexData.hexToString(mResponse));
			}
			//re-create
			mResponse = new byte[Constants.MAX_RESPONSE_LEN];		
			responseIndex = 0;
		}
	}
	public static void ProcessEmberMeterResponce(Context context, byte[] resp){
		if(resp == null || resp.length < 2){
			return;
		}
		// The length byte counts the whole packet including itself and the type byte, so it must
		// equal the array length; the payload is that length minus those two header bytes.
		int length = resp[0];
		if( resp.length != length){
			return;
		}
		int resType = resp[1];
		Log.d(TAG, "ProcessEmberMeterResponce :" + HexData.hexToString(resp));
				
		byte[] data;
		Intent msgIntent = null;
		int dataLen = length - 2;
		// Each response type has its own minimum length, and a shorter packet is silently ignored;
		// for example, a 10-byte INIT response broadcasts its 8 payload bytes as the MAC address.
		switch(resType) {
		case Constants.GET_ATT_CMD:
			if(resp.length >= 6){
				data = new byte[dataLen];
				System.arraycopy(resp, 2, data, 0, dataLen);	
	
				msgIntent = new Intent("embermeter_info");
	            msgIntent.putExtra("data_type", "embermeter_config_info");
	            msgIntent.putExtra("extra_data", data);
	            context.sendBroadcast(msgIntent);
			}
			break;				
		case Constants.SET_ATT_CMD:
			if(resp.length >= Constants.SET_ATT_RESPONSE_LEN){
				data = new byte[dataLen];
				System.arraycopy(resp, 2, data, 0, dataLen);					
				msgIntent = new Intent("embermeter_config_write");
	            msgIntent.putExtra("data_type", "embermeter_config_write_responce");
	            msgIntent.putExtra("extra_data", data);
	            context.sendBroadcast(msgIntent);
			}
			break;	
		case Constants.GET_MEASU_CMD:
			if(resp.length > 6){
				data = new byte[dataLen];
				System.arraycopy(resp, 2, data, 0, dataLen);				
				msgIntent = new Intent("embermeter_info");	
	            msgIntent.putExtra("data_type", "embermeter_measurement_data"); 
	            msgIntent.putExtra("extra_data", data);
	            context.sendBroadcast(msgIntent);
							
			}
			break;
		case Constants.INIT_CMD:
			if(resp.length >= 10){
				data = new byte[dataLen];
				System.arraycopy(resp, 2, data, 0, dataLen);				
				msgIntent = new Intent("embermeter_info");	
	            msgIntent.putExtra("data_type", "embermeter_mac_addr"); 
	            msgIntent.putExtra("extra_data", data);
	            context.sendBroadcast(msgIntent);
							
			}
			break;
		default:
			break;
		}
	}
}
