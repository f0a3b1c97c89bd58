// Stand-in for the vendor's ObjectUtil: null-safe equality.
package com.kingdee.bos.ctrl.common.util;

import java.util.Objects;

public class ObjectUtil {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
