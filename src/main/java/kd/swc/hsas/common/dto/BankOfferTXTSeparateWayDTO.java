package kd.swc.hsas.common.dto;

/**
 * How the columns of a TXT bank offer are separated: separateWay "3" tab aligned, "4" a fixed
 * number of spaces, "5" the template's own separator, otherwise a preset separator.
 */
public class BankOfferTXTSeparateWayDTO {

    private String separateWay;
    private String separator;
    /**
     * Number of spaces between columns, used with separateWay "4".
     */
    private int fixLength;
    private Boolean isShowSeq;

    public BankOfferTXTSeparateWayDTO(String separateWay, String separator, int fixLength, Boolean isShowSeq) {
        this.separateWay = separateWay;
        // Used with separateWay "5".
        this.separator = separator;
        this.fixLength = fixLength;
        this.isShowSeq = isShowSeq;
    }

    public String getSeparateWay() {
        return separateWay;
    }

    public String getSeparator() {
        return separator;
    }

    public int getFixLength() {
        return fixLength;
    }
}
