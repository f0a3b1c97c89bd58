// Stand-in for the HR platform's extension proxy factory: wraps the caller's default implementation.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extType, String extPointName, Object pluginFilter) {
        // The platform finds plug-ins by these arguments; this stub ignores them.
        return new HRPluginProxy<>(defaultImpl);
    }
}
