package kd.swc.hsas.common.dto.calitem;

/**
 * Result of an item that is not a salary item (fetch, business or support item); it carries no
 * fields beyond the base result.
 */
public class OtherItemResultDTO extends BaseItemResultDTO {
}
