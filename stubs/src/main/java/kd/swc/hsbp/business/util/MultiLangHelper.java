// Stand-in for the sibling module's MultiLangHelper: language-dependent punctuation.
package kd.swc.hsbp.business.util;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangHelper {

    private MultiLangHelper() {
    }

    /** The list comma of the current language (the Chinese full-width comma by default). */
    public static String getMultiLangCommaDelimiter() {
        return ResManager.loadKDString("，", "MultiLangHelper_0", "swc-hsbp-business");
    }
}
