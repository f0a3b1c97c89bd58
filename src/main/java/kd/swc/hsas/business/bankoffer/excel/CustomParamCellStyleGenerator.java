/*
 * Applies a caller-supplied parameter map to a POI cell style. ofParams stores the map and moves
 * every entry whose key starts with "font." into a separate font map, keyed without that prefix.
 * doDecorate then applies a "dataFormat" string, a replacement font built from the font map, and a
 * numeric "alignment" code. Until ofParams has been given a non-null map, doDecorate leaves the
 * style unchanged.
 */
package kd.swc.hsas.business.bankoffer.excel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *
 * 自定义参数的样式生成器
 *
 *
 */
public class CustomParamCellStyleGenerator extends BaseCellStyleGenerator {

    /**
     * 参数信息
     */
    private Map<String, Object> params;

    /**
     * 字体获取信息
     */
    private Map<String, Object> fontParams;

    /**
     * This changes the map it receives, because "font." keys are removed from it, so the map must
     * be modifiable; for example {"font.bold": "true", "alignment": "2"} leaves params holding
     * only "alignment" and fontParams holding "bold".
     */
    public CustomParamCellStyleGenerator ofParams(Map<String, Object> params) {
        this.params = params;
        if (params != null) {
            fontParams = new HashMap<>(params.size());
            Set<String> specKey = new HashSet<>(params.size());
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("font.")) {
                    fontParams.put(key.substring(5), entry.getValue());
                    specKey.add(key);
                }
            }
            // Keys are collected during the loop and removed only afterwards, so the entry set is
            // not changed while it is being iterated.
            params.keySet().removeAll(specKey);
        }
        return this;
    }


    @Override
    protected void doDecorate(CellStyle cellStyle, Workbook wb) {
        if (params == null) {
            return;
        }
        Object dataFormat = params.get("dataFormat");
        if (dataFormat instanceof String) {
            DataFormat format = wb.createDataFormat();
            cellStyle.setDataFormat(format.getFormat((String) dataFormat));
        }
        if (fontParams != null && fontParams.size() > 0) {
            // The style's current font, the workbook and the font parameters go to
            // CellStyleFactory.cloneFont, and the returned font replaces the font on this style
            // only.
            Font font = wb.getFontAt(cellStyle.getFontIndexAsInt());
            Font newFont = CellStyleFactory.cloneFont(font, wb, fontParams);
            cellStyle.setFont(newFont);
        }
        String alignment = MapUtils.getString(params, "alignment");
        if (StringUtils.isNotBlank(alignment)) {
            // The value is read as a string and parsed as a POI horizontal alignment code; a
            // non-numeric value makes Integer.parseInt throw.
            cellStyle.setAlignment(HorizontalAlignment.forInt(Integer.parseInt(alignment)));
        }
    }
}
