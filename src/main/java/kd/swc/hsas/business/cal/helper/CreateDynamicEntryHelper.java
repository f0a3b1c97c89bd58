/*
 * Builds in-memory form metadata for a dynamically assembled entry grid: the grid control, merged
 * header groups, column appearances, and the entity properties that sit behind columns. Every
 * column appearance starts from createEntryFieldAp, which gives the column the same id and key,
 * fires update events and centres its text. The typed builders then attach a field and, except for
 * the date-time column, lock it in the states listed in LOCK_STRING. The property builders return
 * ComboProp, TextProp and DateTimeProp objects flagged with setDbIgnore(true) and an empty alias.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

public class CreateDynamicEntryHelper {
	public static final String DEFAULT_WIDTH = "200px";
	public static final String TEXT_ALIGN_left = "left";
	public static final String TEXT_ALIGN_CENTER = "center";
	public static final String TEXT_ALIGN_right = "right";
	/**
	 * Comma-separated states passed to setLock on the combo, text and date-range columns; the
	 * column built by createDateTimeAp gets no lock.
	 */
	public static final String LOCK_STRING = "new,edit,view,submit,audit";

	/**
	 * The grid shows a sequence column and selection checkboxes, allows multiple selection and
	 * uses a fixed 40px row height.
	 */
	public static EntryAp createEntryAp(String key) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey(key);
		entryAp.setShowSeq(Boolean.TRUE);
		entryAp.setShowSelChexkbox(Boolean.TRUE);
		entryAp.setMulti(Boolean.TRUE);
		entryAp.setRowHeight("40px");
		return entryAp;
	}
	public static EntryFieldGroupAp createEntryFieldGroupAp(String key) {
		EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
		// The key doubles as the group's display name, so the header text is the raw key.
		entryFieldGroupAp.setName(new LocaleString(key));
		entryFieldGroupAp.setMerge(true);
		entryFieldGroupAp.setKey(key);
		entryFieldGroupAp.setTextAlign(TEXT_ALIGN_CENTER);
		return entryFieldGroupAp;
	}


	/**
	 * 创建锁定的计算期间区间字段
	 */
	public static EntryFieldAp createDateRangeField(LocaleString name, String key) {
		// 当前field为动态列表中的Field类型为时间区间
		EntryFieldAp fieldAp = createEntryFieldAp(name, key);
		// The start and end keys are fixed to calperiodstartdate and calperiodenddate whatever key
		// is passed, so every range column made here reads the same pair of fields.
		DateRangeField dateRangeField = new DateRangeField();
		dateRangeField.setId(key);
		dateRangeField.setKey(key);
		dateRangeField.setStartDateFieldKey("calperiodstartdate");
		dateRangeField.setStartDateFieldName("calperiodstartdate");
		dateRangeField.setEndDateFieldKey("calperiodenddate");
		dateRangeField.setEndDateFieldName("calperiodenddate");
		fieldAp.setField(dateRangeField);
		fieldAp.setLock(LOCK_STRING);
		// Sets a 230px width on the column.
		fieldAp.setWidth(new LocaleString("230px"));
		return fieldAp;
	}
	public static EntryFieldAp createTextFieldAp(LocaleString name, String key) {
		EntryFieldAp fieldAp = createEntryFieldAp(name, key);
		TextField textField = new TextField();
		textField.setId(key);
		textField.setKey(key);
		// No default value is set on the text field.
		textField.setDefValue(null);
		fieldAp.setField(textField);
		fieldAp.setLock(LOCK_STRING);
		return fieldAp;
	}

	public static EntryFieldAp createDateTimeAp(LocaleString name, String key) {
		EntryFieldAp fieldAp = createEntryFieldAp(name, key);
		DateTimeField dateTimeField = new DateTimeField();
		dateTimeField.setId(key);
		dateTimeField.setKey(key);
		dateTimeField.setFieldName(name.getLocaleValue());
		// Unlike the other typed columns this one is mandatory and carries no lock.
		dateTimeField.setMustInput(true);
		dateTimeField.setUseRegion(true);
		fieldAp.setField(dateTimeField);
		return fieldAp;
	}

	public static EntryFieldAp createEntryFieldAp(LocaleString name, String key) {
		EntryFieldAp fieldAp = new EntryFieldAp();
		fieldAp.setId(key);
		fieldAp.setKey(key);
		fieldAp.setName(name);
		fieldAp.setFireUpdEvt(true);
		fieldAp.setFieldTextAlign(TEXT_ALIGN_CENTER);
		fieldAp.setTextAlign(TEXT_ALIGN_CENTER);
		return fieldAp;
	}
	public static EntryFieldAp createComFieldAp(String comboFieldKey, LocaleString name) {
		EntryFieldAp fieldAp = createEntryFieldAp(name, comboFieldKey);
		// No field is attached here; display style 1 is the same show style that createComboProp
		// sets on the property.
		fieldAp.setComboShowStyle(1);
		fieldAp.setLock(LOCK_STRING);
		return fieldAp;
	}
	public static ComboProp createComboProp(String comboField, LocaleString name) {
		ComboProp comboProp = new ComboProp();
		comboProp.setName(comboField);
		comboProp.setDisplayName(name);
		comboProp.setDbIgnore(true);
		comboProp.setAlias("");
		comboProp.setShowStyle(1);
		return comboProp;
	}
	public static TextProp createTextProp(String name, LocaleString displayName) {
		TextProp textProp = new TextProp();
		textProp.setDisplayName(displayName);
		textProp.setName(name);
		textProp.setDbIgnore(true);
		textProp.setAlias("");
		return textProp;
	}

	public static DateTimeProp createDateTimeProp(String name, LocaleString displayName) {
		DateTimeProp startDateTimeProp = new DateTimeProp();
		startDateTimeProp.setDisplayName(displayName);
		startDateTimeProp.setName(name);
		startDateTimeProp.setDbIgnore(true);
		startDateTimeProp.setAlias("");
		return startDateTimeProp;
	}
}
