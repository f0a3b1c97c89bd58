/*
 * Declares an empty helper class; it has no fields or methods.
 */
package kd.swc.hsas.business.calresulttpl.helper;

public class CalResultTplPayRollListHelper {

}
