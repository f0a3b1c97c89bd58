/*
 * Describes one currency by its id, name and number, with plain getters and setters and no checks,
 * so any field left unset reads as null.
 */
package kd.swc.hsas.business.openapi.bizdata.model.response;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CurrencyInfoResponseModel implements Serializable {
    /**
     * Fixed serialization id, kept so that previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -7744949970407264209L;

    /**
     * 币种ID
     */
    @ApiParam(value = "币种ID", example = "123456789")
    Long currencyid;

    /**
     * 币种名称
     */
    @ApiParam(value = "币种名称", example = "\"币种名称\"")
    String currencyname;

    /**
     * 币种编码
     */
    @ApiParam(value = "币种编码", example = "\"币种编码\"")
    String currencynumber;

    /**
     * Boxed id that returns null when unset, so unboxing it to long needs a null check first.
     */
    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public String getCurrencyname() {
        return currencyname;
    }

    public void setCurrencyname(String currencyname) {
        this.currencyname = currencyname;
    }

    public String getCurrencynumber() {
        return currencynumber;
    }

    public void setCurrencynumber(String currencynumber) {
        this.currencynumber = currencynumber;
    }
}
