// Stand-in for the HR extension's reference property to base data kept in versions.
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {
}
