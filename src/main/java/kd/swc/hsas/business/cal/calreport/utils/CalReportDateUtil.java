/*
 * Formats the time elapsed between two dates as localized text made of day, hour, minute and
 * second parts.
 */
package kd.swc.hsas.business.cal.calreport.utils;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

public class CalReportDateUtil {

	public static String getTimeStr(Date calStartTime, Date calEndTime) {
		
		// Both dates must be non-null. A start later than the end gives an empty string.
		long diff = calEndTime.getTime() - calStartTime.getTime();

		if(diff < 0) {
			return "";
		}
		// Each unit subtracts the larger units already taken. For example, 90061000 ms gives 1
		// day, 1 hour, 1 minute and 1 second.
		long day = diff / (1000 * 60 * 60 * 24);
		long hour = (diff / (1000 * 60 * 60) - day * 24);
		long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long second = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		StringBuilder sb = new StringBuilder();
		if (day != 0) {
			sb.append(day).append(ResManager.loadKDString("天", "CalReportDateUtil_0", "swc-hsas-business", new Object[0]));
		}
		if (hour > 0) {
			sb.append(hour).append(ResManager.loadKDString("小时", "CalReportDateUtil_1", "swc-hsas-business", new Object[0]));
		}
		if (min > 0) {
			sb.append(min).append(ResManager.loadKDString("分钟", "CalReportDateUtil_2", "swc-hsas-business", new Object[0]));
		}
		// Seconds are always appended, so equal dates yield "0" followed by the seconds label.
		sb.append(second).append(ResManager.loadKDString("秒", "CalReportDateUtil_3", "swc-hsas-business", new Object[0]));
		return sb.toString();
	}
}
