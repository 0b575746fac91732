/*
 * Builds one semicolon-separated line giving the app version, the time zone, the current UTC
 * offset, the device maker and model, and the Android release, keeping no state between calls.
 */
package com.lanlara.b2c.SDK;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.TimeZone;

public class AdditionalInfo {
	public static String getAdditionalInfo(Context context) {
		final StringBuilder	sbInfo = new StringBuilder();

		String versionName = "unknown";

		try	{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sbInfo.append("LanlaRa B2C: "+versionName+";");

		TimeZone tz = TimeZone.getDefault();
		sbInfo.append("TimeZone:"+tz.getID() +";");
		
		// The daylight saving amount is added only while it is in effect now, and integer division
		// truncates toward zero, so +5:30 gives 5 and -3:30 gives -3.
		if (tz.inDaylightTime(new Date(System.currentTimeMillis())))
			sbInfo.append("TimeOffset:"+(tz.getRawOffset() + tz.getDSTSavings())/1000/60/60 +";DateFormat:UTC;");
		else
			sbInfo.append("TimeOffset:"+tz.getRawOffset()/1000/60/60 +";DateFormat:UTC;");
		
		sbInfo.append("Device:"+Build.MANUFACTURER +" "+Build.MODEL +";");

		sbInfo.append("Android OS:"+Build.VERSION.RELEASE +";");
		
		
		return sbInfo.toString();
	}
}
