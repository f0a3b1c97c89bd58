// Stand-in for the sibling module's ItemDataUtils: scale and rounding of item values, read from the
// precision ("hsbs_dataprecision": scale) and rounding ("hsbs_dataround": number = a RoundingMode name) rows.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ItemDataUtils {

    private static final Log LOGGER = LogFactory.getLog(ItemDataUtils.class);

    private ItemDataUtils() {
    }

    /** Decimal places of the data precision; 0 when the precision row is missing. */
    public static int getScal(Long dataPrecisionId) {
        DynamicObject precision = load("hsbs_dataprecision", "id,scale", dataPrecisionId);
        if (precision == null) {
            LOGGER.warn("data precision {} not found, scale 0 is used", dataPrecisionId);
            return 0;
        }
        return precision.getInt("scale");
    }

    /** Rounding mode of the data rounding; half-up when the row or its mode is unknown. */
    public static RoundingMode getRoundingMode(Long dataRoundId) {
        DynamicObject round = load("hsbs_dataround", "id,number", dataRoundId);
        String number = round == null ? null : round.getString("number");
        if (number != null) {
            for (RoundingMode mode : RoundingMode.values()) {
                if (mode.name().equals(number.trim().toUpperCase(Locale.ROOT))) {
                    return mode;
                }
            }
        }
        LOGGER.warn("data round {} has no known rounding mode, half-up is used", dataRoundId);
        return RoundingMode.HALF_UP;
    }

    private static DynamicObject load(String entity, String select, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject[] rows = new SWCDataServiceHelper(entity).query(select,
            new QFilter[] {new QFilter("id", "=", id)});
        return rows == null || rows.length == 0 ? null : rows[0];
    }
}
