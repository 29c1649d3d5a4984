/*
 * Holds the configuration of one DIN device: its address, DIN id, installer id, coupon code and up
 * to five channel settings, where slots 0 to 3 are the individual channels and slot 4 is handled
 * separately as a combined channel. The process*Response methods take raw response frames, skip
 * the first four bytes and read the value at offset 4 into the matching ChannelConfig. Once all
 * responses are read, validateForWrite checks the channel load types and rewrites slot 4 and the
 * summed flags. The caller then checks IsReadyForWrite and exports the state through getJSON or
 * toMap. Parcel transfer uses a Bundle holding only the MAC address, DIN id and channel array.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drameto.embermeter.installer.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DinConfig implements Serializable, Parcelable{

	private static final String TAG = DinConfig.class.getSimpleName();
	private static final String PARCEL_EXTRA_CHANNEL = "din_config_channel";
	private static final String PARCEL_EXTRA_MAC_ADDR = "din_config_mac_addr";
	private static final String PARCEL_EXTRA_DIN = "din_config_din";
	/**
	 * Android calls this to rebuild the object through the Parcel constructor, so its read order
	 * must match the keys used by writeToParcel.
	 */
	public static final Parcelable.Creator<DinConfig> CREATOR
    = new Parcelable.Creator<DinConfig>() {
        public DinConfig createFromParcel(Parcel in) {
            return new DinConfig(in);
        }

        public DinConfig[] newArray(int size) {
            return new DinConfig[size];
        }
    };

	
	/**
	 * -1 marks an unset DIN; getDinDesc reports "Not Set" for it and for any value outside 1 to 9.
	 */
	private int mDinID=-1;
	private String installerID;
	/**
	 * Stays null until a coupon response or setCouponCode supplies one, and IsReadyForWrite fails
	 * while it is null.
	 */
	private String mCouponCode;
	
	/**
	 * getChannel, the readiness checks and the exports index up to 4, so this array has at least
	 * five entries even when the int constructor sets fewer channels.
	 */
	ChannelConfig[] mChannelConfigs = new ChannelConfig[5];
	String DinMACAddr;


	public void setAddress(String macAddr){
		DinMACAddr = macAddr;
	}

	public String getAddress(){
		return DinMACAddr;
	}
	
	
	/**
	 * A numChannels above 5 gives extra slots, but getChannel only reaches indices 0 to 4, so
	 * those slots are never filled through it.
	 */
	public DinConfig(int numChannels){
		mChannelConfigs = new ChannelConfig[Math.max(numChannels, 5)];		
	}
	
	/**
	 * Reads back only the MAC address, DIN id and channel array, so installerID and mCouponCode
	 * are null on an object rebuilt from a parcel.
	 */
	public DinConfig(Parcel in){
		Bundle bundle = in.readBundle(getClass().getClassLoader());
		
		DinMACAddr = bundle.getString(PARCEL_EXTRA_MAC_ADDR);		
		
		mDinID = bundle.getInt(PARCEL_EXTRA_DIN);
		
		Parcelable[] parcChannelArray = bundle.getParcelableArray(PARCEL_EXTRA_CHANNEL);				
		// the bundle returns a Parcelable[], so copy it into a ChannelConfig[]
		mChannelConfigs = parcChannelArray == null ? null
				: Arrays.copyOf(parcChannelArray, parcChannelArray.length, ChannelConfig[].class);
	}

	/**
	 * Valid indices are 0 to 4; an empty slot is filled with a new ChannelConfig("") on first
	 * access, so callers get a non-null object in that range and null outside it. Code that reads
	 * mChannelConfigs directly can therefore still see null slots that were never touched through
	 * here.
	 */
	public ChannelConfig getChannel(int nChannel){

		ChannelConfig retVal=null;

		if(nChannel <= 4 && nChannel >=0){
			if (mChannelConfigs[nChannel]==null){
				mChannelConfigs[nChannel] = new ChannelConfig("");
			}

			retVal = mChannelConfigs[nChannel];			
		}	

		return retVal;
	}
	
	
	public void setDIN(int dinId){
		mDinID = dinId;
	}
	
	public int getDin(){
		return mDinID;
	}
	
	public String getDinDesc(){
		String retVal = "Not Set";
		// For example, mDinID 3 gives "Submeter 3", while 0, 10 or the initial -1 give "Not Set".
		if((mDinID > 0) && (mDinID <10)){
			retVal = "Submeter "+String.valueOf(mDinID);
		}
		
		return retVal;
	}
	
	/**
	 * The channel ID is one-based text, so "1" addresses slot 0. An unparsable or out-of-range ID
	 * makes getChannel return null, and the call does nothing; the same holds for the setters
	 * below.
	 */
	public void setLoadType(String ChannelID,int iLoadType) {

		ChannelConfig chconfig  = getChannel(getChannelIndex(ChannelID));
		if(chconfig != null){
			chconfig.setLoadType((byte)iLoadType, false);
		}
	}
	
	public void setName(String ChannelID, String strName){
		ChannelConfig chconfig  = getChannel(getChannelIndex(ChannelID));
		if(chconfig != null){
			chconfig.setName(strName);
		}
	}
	
	public void reSetControlledLoadDevices(String ChannelID){
		ChannelConfig chconfig  = getChannel(getChannelIndex(ChannelID));
		if(chconfig != null){
			chconfig.reSetControlledLoadDevices();
		}
	}

	public void setControlledLoadDevices(String ChannelID, int iDevices) {

		ChannelConfig chconfig  = getChannel(getChannelIndex(ChannelID));
		if(chconfig != null){
			chconfig.setControlledLoadDevices(iDevices);
		}
	}

	public void setCTType(String ChannelID, int iCTType){
		ChannelConfig chconfig  = getChannel(getChannelIndex(ChannelID));
		if(chconfig != null){
			chconfig.setCTType(iCTType,false);
		}
	}

	/**
	 * Only makes sure the slot exists; the measurement value is not stored.
	 */
	public void setMeasurement(int nChannel, long Measurement){
		getChannel(nChannel);
	}

	private boolean validChannel(int nChannel){
		return (nChannel>=0) & (nChannel<mChannelConfigs.length);

	}

	/**
	 * Returns the zero-based slot for a one-based ID, e.g. "5" becomes 4, or -1 when the text is
	 * not a number.
	 */
	private int  getChannelIndex(String ChannelID){
		int nChannel = -1;		
		try{
			nChannel = Integer.parseInt(ChannelID) - 1;
		}catch(NumberFormatException e) {
			System.out.println("Could not parse " + e);
		}		

		return nChannel;
	}

	/**
	 * Needs a coupon code and all four channels 0 to 3 present and ready; slot 4 is not checked.
	 * Stops at the first failing channel and logs its index.
	 */
	public boolean IsReadyForWrite(){
		
		if(mCouponCode == null){
			return false;
		}
		
		boolean retVal =  true;
		
		for(int i=0; i<4; i++){
			
			if(mChannelConfigs[i]==null){				
				return false;
			}
			
			retVal =  (retVal & (mChannelConfigs[i].IsReadyForWrite()));
			if(!retVal){
				Log.d(TAG, "IsReadyForWrite:"+i);
				break;
			}
		}
		
		return retVal;
	}

	/**
	 * Same channel walk as IsReadyForWrite, but without the coupon-code requirement and without
	 * logging.
	 */
	public boolean IsReadyForTest(){
				
		boolean retVal =  true;
		
		for(int i=0; i<4; i++){
			
			if(mChannelConfigs[i]==null){
				return false;
			}
			
			retVal =  (retVal & (mChannelConfigs[i].IsReadyForTest()));
			if(!retVal){
				break;
			}
		}
		
		return retVal;
	}
	
	public boolean processChannelTypeResponse(byte []bytes, int nChannel, Context context){

		boolean retVal = false;

		// The frame length must match exactly; the load type is the single byte at offset 4.
		if((bytes == null) || !(bytes.length == Constants.RESPONSE_ATT_CMD_CH_LEN))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}
		retVal = cConfig.setLoadType(bytes[4], true);

        /* When the 5th channel is read, the monitored channels take over its phase type
        and the solar channels take over its solar type. */
        if(nChannel == 4){
            byte byLoadType = getChannel(4).getLoadType();
            for(int i=0; i<4; i++) {
                byte byChLoadType = getChannel(i).getLoadType();
                if ( (byChLoadType == Constants.LOAD_TYPE_PHASE) &&
                        (byLoadType == Constants.LOAD_TYPE_MAIN_FEED || byLoadType == Constants.LOAD_TYPE_PRIMARY_AC || byLoadType ==  Constants.LOAD_TYPE_SECONDARY_AC) ){

                    getChannel(i).setLoadType(byLoadType,true);

                }else if(
                        (byChLoadType == Constants.LOAD_TYPE_SOLAR_PHASE) &&
                        (byLoadType == Constants.LOAD_TYPE_SOLAR_1 || byLoadType ==  Constants.LOAD_TYPE_SOLAR_2)
                        )
                    getChannel(i).setLoadType(byLoadType,true);
            }

        }
		return retVal;

	}

    public boolean processChannelMeasurementData(byte[] bytes, Context context){
        return false;
    }

	public boolean processChannelNameResponse(byte []bytes, int nChannel){

		boolean retVal = false;

		if((bytes == null) || !(bytes.length >= Constants.RESPONSE_ATT_CMD_NAME_LEN_MIN))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}

		// Bytes after the four-byte header are decoded as UTF-8. If decoding throws, the name is
		// set to null; a frame with no bytes past the header also clears the name.
		if(bytes.length > 4){
			byte[] b = new byte[bytes.length -4];
			System.arraycopy(bytes, 4, b, 0, b.length);

            String strName = null;
            try {
                strName = Utf8Charset.decodeUTF8(b);
            } catch (Exception e) {
                e.printStackTrace();
            }

			cConfig.setName(strName);
		}else{
			cConfig.setName(null);
		}
		
		retVal = true;

		return retVal;
	}
	
	public boolean processChannelCompoResponse(byte []bytes, int nChannel){

		boolean retVal = false;

		if((bytes == null) || !(bytes.length >= Constants.RESPONSE_ATT_CMD_COMPO_LEN))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}

		// The device count is a 32-bit integer stored least significant byte first, starting at
		// offset 4.
		cConfig.setControlledLoadDevices(HexData.get32BitIntLSB(bytes, 4));

		return true;

	}
	
	public boolean processChannelSummedResponse(byte []bytes, int nChannel){

		boolean retVal = false;

		if((bytes == null) || !(bytes.length >= 8))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}
		
		// Only a value of exactly 1 at offset 4 means summed; any other value clears the flag.
		cConfig.setSummed((bytes[4]==1 )?true:false);
	
		return true;
	}
	
	public boolean processChannelCTTypeResponse(byte []bytes, int nChannel){

		boolean retVal = false;

		if((bytes == null) || !(bytes.length >= Constants.RESPONSE_ATT_CMD_CT_TYPE_LEN))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}
		
		 // Reads the CT type as a 32-bit integer, least significant byte first, at offset 4. The
		 // result is whatever setCTType reports.
		 return cConfig.setCTType(HexData.get32BitIntLSB(bytes, 4), true); 		

		
	}
	
	
	
	public boolean processDinIdResponse(byte []bytes){

		boolean retVal = false;

		if((bytes == null) || !(bytes.length > 4))
		{
			return retVal;
		}

		// Takes the signed Java byte, so a raw value above 127 is stored as a negative DIN id and
		// getDinDesc shows "Not Set".
		mDinID = bytes[4];	

		return true;
	}
	
	public boolean processCouponCodeResponse(byte []bytes){

		boolean retVal = false;
		
		// The old code is cleared first, so a short or null frame still counts as success and
		// leaves the coupon code unset.
		mCouponCode = null;
		
		if((bytes == null) || !(bytes.length > 4))
		{
			retVal = true;
			return retVal;
		}

		if(bytes.length > 4){
			byte[] b = new byte[bytes.length -4];
			System.arraycopy(bytes, 4, b, 0, b.length);
            String strCouponCode = null;
            try {
                // A decode failure leaves mCouponCode null, while the method still returns true.
                strCouponCode = Utf8Charset.decodeUTF8(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
			mCouponCode = strCouponCode;
			
		}

		return true;
	}
	
	public boolean processChannelTariffResponse(byte []bytes, int nChannel, Context context){

		boolean retVal = false;

		// Like the type response, this needs an exact frame length, and the tariff byte sits at
		// offset 4.
		if((bytes == null) || !(bytes.length == Constants.RESPONSE_ATT_CMD_TARIFF_LEN))
		{
			return retVal;
		}

		ChannelConfig cConfig = getChannel(nChannel);
		if(cConfig == null){
			return retVal;
		}
		
		
		retVal = cConfig.setTariffType(bytes[4], context);
		
		return retVal;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Only the MAC address, DIN id and channel array are written; the Parcel constructor must
		// read the same three keys.
		Bundle theBundle = new Bundle(getClass().getClassLoader());

        theBundle.putString(PARCEL_EXTRA_MAC_ADDR, DinMACAddr);
        theBundle.putInt(PARCEL_EXTRA_DIN, mDinID);
		theBundle.putParcelableArray(PARCEL_EXTRA_CHANNEL, mChannelConfigs);
		
		parcel.writeBundle(theBundle);		
	}
    
    
    /**
     * Returns -1 when the configuration is accepted, or a string resource id describing the first
     * rule that failed. It also rewrites channel state: every present channel is first marked not
     * summed, and slot 4's load type is then set from the counts.
     */
    public int  validateForWrite()
    {
    	
    	String strError="";
        
        int nSingleMonitorChannels = 0;
        int nMultiMonitorChannels = 0;
        int nDualMonitorChannels = 0;
        int nTriplePhaseChannels = 0;
        int nSolarChannels = 0;

        // Only slots 0 to 3 are counted; slot 4's own type is handled after this loop.
        for(int i=0; i<4; i++) { 
            if(mChannelConfigs[i] != null){ 

                switch (mChannelConfigs[i].getLoadType())
                {
                    case Constants.LOAD_TYPE_MAIN_FEED:
                        ++nSingleMonitorChannels;
                        break;

                    case Constants.LOAD_TYPE_PRIMARY_AC:
                        ++nDualMonitorChannels;
                        break;

                    case Constants.LOAD_TYPE_SECONDARY_AC:
                        ++nTriplePhaseChannels;
                        break;

                    case Constants.LOAD_TYPE_PHASE:
                        ++nMultiMonitorChannels;
                        break;

                    case Constants.LOAD_TYPE_SOLAR_PHASE:
                    case Constants.LOAD_TYPE_SOLAR_1:
                    case Constants.LOAD_TYPE_SOLAR_2:
                        ++nSolarChannels;
                        break;

                    default:
                    	break;
                }

                //Set All Channels to Not Summed
                mChannelConfigs[i].setSummed( false); 
            }
        }
        
        
        ChannelConfig mbChConfig = getChannel(4);
        
        // Generic PHASE channels count toward whichever group slot 4 names. For example, channel 0
        // MAIN_FEED, channels 1 and 2 PHASE and slot 4 MAIN_FEED give nSingleMonitorChannels 1 + 2
        // = 3.
        if (mbChConfig != null) {
            byte MBLoadType = mbChConfig.getLoadType();
            switch(MBLoadType){
            	case Constants.LOAD_TYPE_MAIN_FEED:
            		nSingleMonitorChannels += nMultiMonitorChannels;
	                break;	
            	case Constants.LOAD_TYPE_PRIMARY_AC:
            		nDualMonitorChannels += nMultiMonitorChannels;
	                break;
            	case Constants.LOAD_TYPE_SECONDARY_AC:
            		nTriplePhaseChannels += nMultiMonitorChannels;
	                break;
            	default:
            		break;
            }	
        }
        
        
        //At most 3 channels may have each type selected
        
        strError = "Configuration is not valid.\n";
        
	    
        if (nSingleMonitorChannels > 3){
            strError += "\t*The maximum number of Single Phase Monitored channels is 3.\n";            
        }
        
        if(nSolarChannels > 3){
       		strError += "\t*The maximum number of Solar Channels is 3.\n";	
        }
        	
        if (nDualMonitorChannels> 3 ){
            strError += "\t*The maximum number of Dual Phase channels is 3.\n";  
         } 
        
        if (nTriplePhaseChannels > 3){
            strError += "\t*The maximum number of Triple Phase channels is 3.\n";  
         } 
        
        // The header text alone is 28 characters, so this is true only when at least one limit
        // message was appended.
        if(strError.length() > 31){
        	return R.string.configuration_is_not_valid_msg;
        }
    
        
        // Counts how many groups have two or more channels; only one such group may exist. For
        // example, two single-phase and two solar channels give 2, and validation fails.
        int nTotalDynamicChannels = 0;
        
        nTotalDynamicChannels+= nSingleMonitorChannels>=2?1:0;
        nTotalDynamicChannels+= nDualMonitorChannels>=2?1:0;
        nTotalDynamicChannels+= nTriplePhaseChannels>=2?1:0;
        nTotalDynamicChannels+= nSolarChannels>=2?1:0;
        
        Log.d(TAG, "getCommand: multiphaseCount:"+nTotalDynamicChannels);
        
        if(nTotalDynamicChannels>1){
        	return R.string.configuration_is_not_valid_msg_1;
        }


        // With two or more single-phase channels, each MAIN_FEED or PHASE channel becomes a summed
        // PHASE channel, and slot 4 carries the MAIN_FEED type.
        if(nSingleMonitorChannels >= 2){
	        for(int i=0; i<4; i++) { 
	            if(mChannelConfigs[i] != null){ 
	                byte loadType = mChannelConfigs[i].getLoadType();
	        	    if(loadType == Constants.LOAD_TYPE_MAIN_FEED || loadType == Constants.LOAD_TYPE_PHASE){
	        	    	mChannelConfigs[i].setLoadType(Constants.LOAD_TYPE_PHASE,false);
	        	    	mChannelConfigs[i].setSummed(true);
	        	    }
	            }
	        }
	        getChannel(4).setLoadType(Constants.LOAD_TYPE_MAIN_FEED,false);
          }
    
         
        
        // Each solar-type channel becomes a summed SOLAR_PHASE channel. Slot 4 becomes SOLAR_2
        // when at least two channels were SOLAR_2 beforehand, and SOLAR_1 otherwise; for example,
        // one SOLAR_1 and one SOLAR_2 give SOLAR_1.
        if(nSolarChannels >= 2){
        	int solar2Count =0;
        	
        	
        	// Loop through the solar channels, mark them summed and count the 0x21 ones
            for(int i=0; i<4; i++) { 
                if(mChannelConfigs[i] != null){ 
                    byte loadType = mChannelConfigs[i].getLoadType();
            	    if(    loadType == Constants.LOAD_TYPE_SOLAR_1 
            	    	|| loadType == Constants.LOAD_TYPE_SOLAR_2
            	     	|| loadType == Constants.LOAD_TYPE_SOLAR_PHASE ){
            	    	
            	    	if(mChannelConfigs[i].getLoadType() == Constants.LOAD_TYPE_SOLAR_2){
            	    		solar2Count++;	            	    	
            	    	}
            	    	
            	    	getChannel(i).setLoadType(Constants.LOAD_TYPE_SOLAR_PHASE,false);
	        			getChannel(i).setSummed(true);
		        	    continue;
		        	 }
                }
            	 
                              	
            }
            
            Log.d(TAG, "getCommand: solar2Count:"+solar2Count);
            
            // Set Channel 5 to 0x21 if two or more channels were 0x21, otherwise 0x20
            if(solar2Count>= 2){
            	getChannel(4).setLoadType(Constants.LOAD_TYPE_SOLAR_2,false);
            }else{
            	getChannel(4).setLoadType(Constants.LOAD_TYPE_SOLAR_1,false);
            	
            }
        
        }
       
        // When no group has two or more channels, slot 4 is set to IGNORE; otherwise it keeps the
        // type set above or read from the device.
        if(     (nTriplePhaseChannels>=2) || 
	        	(nSolarChannels>=2) ||
	        	(nDualMonitorChannels>=2) ||
	        	(nSingleMonitorChannels>=2)	) 
	    {
        	
        	
        }else{
         		
        	getChannel(4).setLoadType(Constants.LOAD_TYPE_IGNORE,false);			
			
		}
        
        
        return -1;
    }

    
    public void setInstallerID(String installerID){
    	this.installerID = installerID;
    }
    
    public String getInstallerID(){
    	return this.installerID;
    }
    
    /**
     * Keys ch_1 to ch_5 map to slots 0 to 4, and getChannel creates missing slots so every key is
     * present. A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject getJSON(){
    	JSONObject json = new JSONObject();
    	try {
    		
    		json.put("din_id", mDinID);
			json.put("installer", installerID);
			json.put("ch_1", getChannel(0).getJSON());
			json.put("ch_2", getChannel(1).getJSON());
			json.put("ch_3", getChannel(2).getJSON());
			json.put("ch_4", getChannel(3).getJSON());
			json.put("ch_5", getChannel(4).getJSON());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return json;
    }
    
    /**
     * Uses shorter keys than getJSON (c_1 to c_5, i_id) and adds the current local time under
     * "date", formatted with the internet time format.
     */
    public Map<String, Object> toMap(){
    	
    	HashMap<String, Object> jsonMap = 
				new HashMap<String, Object>();
    	
    	jsonMap.put("din_id",mDinID);
		jsonMap.put("i_id", installerID);
		jsonMap.put("date", Common.formatTimeLocal(new Date(), Constants.DATE_FORMAT_INTERNET_TIME));
		jsonMap.put("c_1", getChannel(0).toMap());
		jsonMap.put("c_2", getChannel(1).toMap());
		jsonMap.put("c_3", getChannel(2).toMap());
		jsonMap.put("c_4", getChannel(3).toMap());
		jsonMap.put("c_5", getChannel(4).toMap());
    	
    	
    	return jsonMap;
    	
    }

	public String getCouponCode() {
		return mCouponCode;
	}
	
	public String getCouponCodeText() {
		return mCouponCode == null?"Not Set":mCouponCode;
	}

	public void setCouponCode(String couponCode) {
		this.mCouponCode = couponCode;
	}
}
