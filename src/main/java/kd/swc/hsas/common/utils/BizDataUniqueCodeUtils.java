package kd.swc.hsas.common.utils;

/**
 * The unique code of a business data record.
 */
public class BizDataUniqueCodeUtils {

    private BizDataUniqueCodeUtils() {
    }

    /**
     * The identify number followed by the business item id in hexadecimal, e.g. "BD001" and item
     * 255 give "BD001ff"; the same rule as the upgrade task BizDataUniqueCodeUpdateTask.
     */
    public static String getBizDataUniqueCode(String identifyNumber, Long bizItemId) {
        // A null id counts as 0, so "BD001" gives "BD0010". A negative id gives sixteen hex
        // digits.
        return identifyNumber + Long.toHexString(bizItemId == null ? 0L : bizItemId);
    }
}
