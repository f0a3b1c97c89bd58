package kd.swc.hsas.common.constants;

/**
 * Constants of import tasks.
 */
public interface ImportTaskConstants {

    /** The preset pay person group given to imported rows that name none. */
    long DEFAULT_EMPGROUPID = 1010L;
}
