/*
 * Empty default implementation of the extension interface; getCalResultTpl wraps it in a plugin
 * proxy.
 */
package kd.swc.hsas.business.calresulttpl;

import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ICalResultTplQueryExtPlugin;

public class CalResultTplQueryExtPlugin implements ICalResultTplQueryExtPlugin {

}
