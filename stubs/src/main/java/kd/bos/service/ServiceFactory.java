// Stand-in for the host platform's ServiceFactory: hands out the stand-in services by interface.
package kd.bos.service;

import kd.bos.org.api.IOrgService;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ServiceFactory {

    /** The service, or null when the stand-in host has none of that interface. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ScheduleManager.class) {
            return (T) ScheduleServiceHelper.manager();
        }
        if (serviceClass == IOrgService.class) {
            return (T) OrgUnitServiceHelper.orgService();
        }
        return null;
    }
}
