package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of pay-salary accounts.
 */
public interface PaySalaryAccountConstants {

    /** Pay categories paid to a bank card (1010 bank transfer, 1020 agency pay by bank). */
    Set<Long> NEEDBANKCARDIDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1010L, 1020L)));
}
