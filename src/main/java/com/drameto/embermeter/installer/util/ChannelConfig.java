/*
 * Holds one channel's settings: a name, a load type code, a CT type code, a bitmask of
 * controlled-load devices, a summed flag and a tariff label. The setters check codes against
 * Constants and refuse unknown ones unless dataFromDin is true. The readiness checks decide
 * whether the channel may be written or tested. The description methods turn codes into text from
 * the app's resources, so they need a Context. The object moves between Android components as a
 * Parcel, and is exported as JSON or as a Map with the same five keys.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drameto.embermeter.installer.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConfig implements Serializable, Parcelable{

    private static String TAG = "ChannelConfig";

    private String name;
    /**
     * The starting value -1 is the byte 0xFF, which IsReadyForTest always rejects and
     * IsReadyForWrite rejects when no earlier case matches it.
     */
    private byte loadType = -1;
    /**
     * Stays UNDEFINED_CT_TYPE until setCTType stores a code; getCtType reports that state as the
     * 50 A feed.
     */
    private int ctType = UNDEFINED_CT_TYPE;
    /**
     * Bitmask of controlled-load devices, matched flag by flag in getName; 0
     * (NO_CONTROLLED_LOAD_DEVICES) means none chosen.
     */
    private int controlledLoadDevices = 0;
    boolean summed;
    private String measurement;
    /**
     * Holds the localized label, not the code, so it depends on the locale active when
     * setTariffType ran; null until a known code is set.
     */
    private String tariffType;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misaligns every later field.
     */
    protected ChannelConfig(Parcel in) {
        name = in.readString();
        summed = in.readByte() != 0;
        measurement = in.readString();
        tariffType = in.readString();
        loadType = in.readByte();
        ctType = in.readInt();
        controlledLoadDevices = in.readInt();
    }

    /**
     * Android finds this static field by name to rebuild ChannelConfig objects and arrays from a
     * Parcel.
     */
    public static final  Creator<ChannelConfig> CREATOR = new Creator<ChannelConfig>() {
        @Override
        public ChannelConfig createFromParcel(Parcel in) {
            return new ChannelConfig(in);
        }

        @Override
        public ChannelConfig[] newArray(int size) {
            return new ChannelConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ChannelConfig(String n){
        name = n;
    }

    /**
     * Cases are checked in order. Not-connected or undefined channels are ready regardless of CT.
     * Controlled loads need both a nonzero device mask and a CT type. Every other load needs a CT
     * type, and 0xFF never passes. For example, a main feed with ctType still -1 returns false.
     */
    public boolean IsReadyForWrite(){
        if(loadType == Constants.LOAD_TYPE_NOT_CONNECTED || loadType == Constants.LOAD_TYPE_UNDEFINED)
            return true;
        if(loadType == Constants.LOAD_TYPE_CONTROLLED_LOAD_1 || loadType == Constants.LOAD_TYPE_CONTROLLED_LOAD_2){
            if(controlledLoadDevices == NO_CONTROLLED_LOAD_DEVICES || ctType == UNDEFINED_CT_TYPE)
                return false;
            else
                return true;
        }
        if(loadType == (byte)0xFF)
            return false;
        if(ctType == UNDEFINED_CT_TYPE)
            return false;
        else
            return true;
    }

    /**
     * Needs a load type other than 0xFF and a tariff label set by setTariffType.
     */
    public boolean IsReadyForTest(){

        return loadType != (byte)0xff && tariffType != null;
    }

    public void setName(String n){
        name = n;
    }

    /**
     * For controlled loads the stored name is ignored. The label is built from the mask: each
     * value in the int array whose bits are all set adds the string at the same index in the
     * parallel string array, joined by ", ". With mask 0x03 and values 1, 2, 4 the first two
     * labels are joined. An empty string comes back when nothing matches.
     */
    public String getName(Context context){
        if(IsControlledLoadType() == false) {
            return name;
        }
        else {
            Log.d(TAG, "getName:" + controlledLoadDevices);
            String n = "";
            String[] controlledLoadTypes = context.getResources().getStringArray(R.array.controlled_load_type);
            int[] controlledLoadTypes_values = context.getResources().getIntArray(R.array.controlled_load_type_int);
            for(int i=0; i< controlledLoadTypes_values.length; i++){

                if((controlledLoadDevices & controlledLoadTypes_values[i]) == controlledLoadTypes_values[i]){
                    n += (n.length()>0?", ":"") + controlledLoadTypes[i];
                }
            }
            return n;
        }
    }

    /**
     * Controlled-load channels return null, since their display name is derived from the device
     * mask rather than stored.
     */
    public String getNameToWrite(){
        if(IsControlledLoadType() == false) {
            return name;
        }
        else {
            return null;
        }
    }

    public boolean IsControlledLoadType(){
        return loadType == Constants.LOAD_TYPE_CONTROLLED_LOAD_1 || loadType == Constants.LOAD_TYPE_CONTROLLED_LOAD_2;
    }

    public void setControlledLoadDevices(int cld){
        controlledLoadDevices = cld;
    }
    public void reSetControlledLoadDevices(){
        controlledLoadDevices = NO_CONTROLLED_LOAD_DEVICES;
    }
    public int getControlledLoadDevices(){

        return controlledLoadDevices;
    }

    /**
     * Listed codes are stored and return true. Any other byte is stored only when dataFromDin is
     * true; otherwise false is returned and loadType keeps its previous value.
     */
    public boolean setLoadType(byte l, boolean dataFromDin){

        switch (l){
            case Constants.LOAD_TYPE_OTHER_LOAD:
            case Constants.LOAD_TYPE_MAIN_FEED:
            case Constants.LOAD_TYPE_UNDEFINED:
            case Constants.LOAD_TYPE_NOT_CONNECTED:
            case Constants.LOAD_TYPE_IGNORE:
            case Constants.LOAD_TYPE_SOLAR_1:
            case Constants.LOAD_TYPE_SOLAR_2:
            case Constants.LOAD_TYPE_CONTROLLED_LOAD_1:
            case Constants.LOAD_TYPE_CONTROLLED_LOAD_2:
            case Constants.LOAD_TYPE_BATTERY_1:
            case Constants.LOAD_TYPE_BATTERY_2:
            case Constants.LOAD_TYPE_PHASE:
            case Constants.LOAD_TYPE_SOLAR_PHASE:
            case Constants.LOAD_TYPE_ELE_HOT_WATER:
            case Constants.LOAD_TYPE_PRIMARY_AC:
            case Constants.LOAD_TYPE_SECONDARY_AC:
            case Constants.LOAD_TYPE_POOL:
            case Constants.LOAD_TYPE_SPA:
                loadType = l;
                return true;
            default:
                if(dataFromDin){
                    loadType = l;
                    return true;
                }
                else{
                    return false;
                }
        }
    }

    public byte getLoadType(){
        return loadType;
    }

    /**
     * Describes the channel's own load type; see getLoadTypeDescLocal for the mapping.
     */
    public String getLoadTypeDesc(Context context){
        return getLoadTypeDescLocal(loadType, context);
    }


    /**
     * The parameter hides the field, so any code can be described. Returns null without a Context.
     * PHASE reuses the main-feed label and SOLAR_PHASE the solar label. Unlisted codes give the
     * unknown label.
     */
    public String getLoadTypeDescLocal(byte loadType, Context context){
        if(context == null){
            return null;
        }
        switch (loadType){
            case Constants.LOAD_TYPE_OTHER_LOAD:
                return context.getResources().getString(R.string.other_load);
            case Constants.LOAD_TYPE_MAIN_FEED:
                return context.getResources().getString(R.string.main_feed);
            case Constants.LOAD_TYPE_UNDEFINED:
                return context.getResources().getString(R.string.undefined);
            case Constants.LOAD_TYPE_NOT_CONNECTED:
                return context.getResources().getString(R.string.not_connected);
            case Constants.LOAD_TYPE_IGNORE:
                return context.getResources().getString(R.string.ignore);
            case Constants.LOAD_TYPE_PHASE:
                return context.getResources().getString(R.string.main_feed);
            case Constants.LOAD_TYPE_SOLAR_PHASE:
                return context.getResources().getString(R.string.solar);
            case Constants.LOAD_TYPE_ELE_HOT_WATER:
                return context.getResources().getString(R.string.electric_hot_water);
            case Constants.LOAD_TYPE_PRIMARY_AC:
                return context.getResources().getString(R.string.primary_ac);
            case Constants.LOAD_TYPE_SECONDARY_AC:
                return context.getResources().getString(R.string.secondary_ac);
            case Constants.LOAD_TYPE_POOL:
                return context.getResources().getString(R.string.pool);
            case Constants.LOAD_TYPE_SPA:
                return context.getResources().getString(R.string.spa);
            case Constants.LOAD_TYPE_SOLAR_1:
                return context.getResources().getString(R.string.solar_1);
            case Constants.LOAD_TYPE_SOLAR_2:
                return context.getResources().getString(R.string.solar_2);
            case Constants.LOAD_TYPE_CONTROLLED_LOAD_1:
                return context.getResources().getString(R.string.controlled_load_1);
            case Constants.LOAD_TYPE_CONTROLLED_LOAD_2:
                return context.getResources().getString(R.string.controlled_load_2);
            case Constants.LOAD_TYPE_BATTERY_1:
                return context.getResources().getString(R.string.battery_1);
            case Constants.LOAD_TYPE_BATTERY_2:
                return context.getResources().getString(R.string.battery_2);
            default:
                return context.getResources().getString(R.string.unknown);
        }
    }

    /**
     * Codes 0 to 4 store a localized label. Any other code leaves tariffType as it was but still
     * returns true. A known code needs a non-null Context.
     */
    public boolean setTariffType(byte tariffTypeCode, Context context){
        switch (tariffTypeCode){
            case 0x00:
                tariffType = context.getResources().getString(R.string.undefined);
                return true;
            case 0x01:
                tariffType = context.getResources().getString(R.string.whole_home);
                return true;
            case 0x02:
                tariffType = context.getResources().getString(R.string.solar);
                return true;
            case 0x03:
                tariffType = context.getResources().getString(R.string.controlled_load_1);
                return true;
            case 0x04:
                tariffType = context.getResources().getString(R.string.controlled_load_2);
                return true;
            default:
                return true;
        }
    }
    /**
     * Same rule as setLoadType: the four listed CT codes always pass; others pass only when
     * dataFromDin is true, or return false and leave ctType unchanged.
     */
    public boolean setCTType(int l, boolean dataFromDin){
        switch (l){
            case Constants.CT_TYPE_25A_CLAMP:
            case Constants.CT_TYPE_50A_FEED:
            case Constants.CT_TYPE_100A_FEED:
            case Constants.CT_TYPE_120A_CLAMP:
                ctType = l;
                return true;
            default:
                if(dataFromDin) {
                    ctType = l;
                    return true;

                }
                return false;
        }
    }

    /**
     * An unset CT is reported as the 50 A feed. getCtTypeDesc uses the raw value instead, so the
     * same channel is described as unknown.
     */
    public int getCtType(){
        if(ctType == UNDEFINED_CT_TYPE)
            return Constants.CT_TYPE_50A_FEED;
        return ctType;
    }
    public String getCtTypeDesc(Context context){
        return getCTTypeDescLocal(ctType, context);
    }

    private String getCTTypeDescLocal(int ctTypeCode, Context context) {
        switch (ctTypeCode){
            case Constants.CT_TYPE_100A_FEED:
                return context.getResources().getString(R.string.s_100_amp_feed);
            case Constants.CT_TYPE_25A_CLAMP:
                return context.getResources().getString(R.string.s_25_amp_clamp);
            case Constants.CT_TYPE_50A_FEED:
                return context.getResources().getString(R.string.s_50_amp_feed);
            case Constants.CT_TYPE_120A_CLAMP:
                return context.getResources().getString(R.string.s_120_amp_clamp);
            default:
                return context.getResources().getString(R.string.unknown);
        }
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (summed ? 1 : 0));
        dest.writeString(measurement);
        dest.writeString(tariffType);
        dest.writeByte(loadType);
        dest.writeInt(ctType);
        dest.writeInt(controlledLoadDevices);
    }

    public void setSummed(boolean summed) { this.summed = summed; }

    /**
     * Encodes the flag as 1 or 0, the same encoding writeToParcel uses.
     */
    public byte getSummedByte(){
        return (byte)(summed ? 1 : 0);
    }


    /**
     * A JSONException is only printed. The object is still returned, holding whichever keys were
     * added before the failure.
     */
    public JSONObject getJSON(){
        JSONObject jInstallation = new JSONObject();
        try {
            jInstallation.put("load", loadType);
            jInstallation.put("CLDs", controlledLoadDevices);
            jInstallation.put("ct", ctType);
            jInstallation.put("name", name);
            jInstallation.put("sum", summed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jInstallation;
    }

    /**
     * Uses the same keys as getJSON. loadType is cast so the map holds an Integer rather than a
     * Byte.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> map = new HashMap<>();
        map.put("load", (int)loadType);
        map.put("CLDs", controlledLoadDevices);
        map.put("ct", ctType);
        map.put("name", name);
        map.put("sum", summed);

        return map;
    }

    /**
     * -1 marks a CT type that has not been set, checked by IsReadyForWrite and getCtType.
     */
    private static final int UNDEFINED_CT_TYPE = -1;
    private static final int NO_CONTROLLED_LOAD_DEVICES = 0x00;

}
