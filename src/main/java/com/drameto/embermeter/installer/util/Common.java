/*
 * Static helpers for the installer. They check an installer ID against a fixed list, give the
 * epoch milliseconds of 1 January 2000 at midnight in a named zone, add a DinConfig's five channel
 * load types after the device's own codes, and format dates in the default time zone.
 */
package com.drameto.embermeter.installer.util;

import android.content.Context;

import com.drameto.embermeter.installer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Common {

    /**
     * True only when Constants.INSTALLER_ID_LIST contains the id.
     */
    public static boolean validateInstallID(String id, Context context){
        context.getResources().getStringArray(R.array.installer_ids);
        if(Constants.INSTALLER_ID_LIST.contains(id))
            return true;
        return false;
    }

    /**
     * getInstance starts from the current time, so every field from year to millisecond is
     * overwritten. Month 0 is January. TimeZone.getTimeZone falls back to GMT for an unrecognized
     * ID.
     */
    public static long getMilliForYear2000(String timeZone){
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * With a null config the input is returned as is. Otherwise the device codes are copied first
     * and the five channel load types follow. Three device codes give an array of 8 with channels
     * 0 to 4 at indexes 3 to 7. Null or empty input gives just the five channel codes.
     */
    public static byte[] getLoadTypeUsed(byte[] loadTypes, DinConfig config){
        if(config == null){
            return loadTypes;
        }
        byte[] result;
        int loadTypeFromDevice = 0;
        if(loadTypes != null && loadTypes.length>0){



            loadTypeFromDevice = loadTypes.length;
            result = new byte[loadTypeFromDevice + 5];
            for(int i=0; i< loadTypeFromDevice; i++){
                result[i] = loadTypes[i];
            }
        }
        else{
            result = new byte[5];
        }

        for(int i = 0; i<5; i++){
            result[loadTypeFromDevice+ i] = config.getChannel(i).getLoadType();
        }


        return result;
    }

    /**
     * The English locale keeps month and day names unlocalized. A new formatter is built on each
     * call, since SimpleDateFormat is not thread-safe.
     */
    public static String formatTimeLocal(Date date, String formatString){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }
}
