/*
 * Does nothing for sequence-number columns: the method body is empty, so these columns add no
 * data-table entries.
 */
package kd.swc.hsas.business.bankoffer.exportsource;

import java.util.List;

import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferFetchResultDTO;

/**
 * “序号”这里什么都不做，导出的时候再来一个数字类型的序号即可
 *
 *
 */
public class SeqExportSource extends BaseExportSource {

	@Override
	public void getExportData(BankOfferFetchResultDTO fetchDTO, List<BankOfferExportFiledDTO> exportFiledDTO) {

	}
}
