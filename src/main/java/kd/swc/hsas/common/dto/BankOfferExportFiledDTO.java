/*
 * Describes one template column, built once per template and copied for each export batch through
 * cloneThis. Each copy gets its own counter, so numbering in one batch does not advance another
 * batch or the template. The constructor turns null flags into false, and since those flags have
 * no setters, getShowThousandth and getNull never return null. addSeparateToFieldName alters the
 * name in place, which is the kind of change cloneThis keeps off the template.
 */
package kd.swc.hsas.common.dto;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One column of a bank-offer template: where its value comes from (fieldSource "1" fixed, "2" pay
 * detail field, "3" sequence, "4" custom fetch, "5" blank) and how it is formatted.
 */
public class BankOfferExportFiledDTO {

    private Long id;
    private String fieldName;
    private String fieldSource;
    private String fieldValue;
    private String fieldSelect;
    private int fieldLength;
    private String fixWay;
    private String fixContent;
    private Boolean showThousandth;
    private Boolean isNull;
    /**
     * Running counter for the column. It may be null, which cloneThis treats as a start of 0.
     */
    private AtomicInteger counter;
    private Integer seq;
    private String fieldQueryTable;
    private int fieldMaxLength;

    public BankOfferExportFiledDTO(String fieldName, String fieldSource, String fieldValue, String fieldSelect,
                                   int fieldLength, String fixWay, String fixContent, Boolean showThousandth,
                                   Boolean isNull, AtomicInteger counter) {
        this.fieldName = fieldName;
        this.fieldSource = fieldSource;
        this.fieldValue = fieldValue;
        this.fieldSelect = fieldSelect;
        this.fieldLength = fieldLength;
        this.fixWay = fixWay;
        this.fixContent = fixContent;
        this.showThousandth = showThousandth == null ? Boolean.FALSE : showThousandth;
        this.isNull = isNull == null ? Boolean.FALSE : isNull;
        this.counter = counter;
    }

    /**
     * A copy for one export batch, so that a batch can change names and widths without touching
     * the template's own list.
     */
    public BankOfferExportFiledDTO cloneThis() {
        BankOfferExportFiledDTO copy = new BankOfferExportFiledDTO(fieldName, fieldSource, fieldValue, fieldSelect,
                fieldLength, fixWay, fixContent, showThousandth, isNull,
                new AtomicInteger(counter == null ? 0 : counter.get()));
        // These four fields are not constructor arguments, so they are copied one by one. A field
        // added later must be copied here too, or clones lose it.
        copy.id = id;
        copy.seq = seq;
        copy.fieldQueryTable = fieldQueryTable;
        copy.fieldMaxLength = fieldMaxLength;
        return copy;
    }

    public void addSeparateToFieldName(String separate) {
        // A null separator leaves the name as it is. A null name becomes just the separator. For
        // example, "Amount" with "," gives "Amount,".
        if (separate == null) {
            return;
        }
        fieldName = fieldName == null ? separate : fieldName + separate;
    }

    /**
     * After construction only id, seq, fieldQueryTable, fieldMaxLength and, through
     * addSeparateToFieldName, the name can change.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldSource() {
        return fieldSource;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldSelect() {
        return fieldSelect;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public String getFixWay() {
        return fixWay;
    }

    public String getFixContent() {
        return fixContent;
    }

    public Boolean getShowThousandth() {
        return showThousandth;
    }

    public Boolean getNull() {
        return isNull;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getFieldQueryTable() {
        return fieldQueryTable;
    }

    public void setFieldQueryTable(String fieldQueryTable) {
        this.fieldQueryTable = fieldQueryTable;
    }

    public int getFieldMaxLength() {
        return fieldMaxLength;
    }

    public void setFieldMaxLength(int fieldMaxLength) {
        this.fieldMaxLength = fieldMaxLength;
    }
}
