// Stand-in for the sibling module's AfterCreateBizDataEvent: what an extension gets after business data was created from an attendance push.
package kd.sdk.swc.hsas.common.events.attinteg;

public class AfterCreateBizDataEvent {
}
