// Stand-in for the host platform's date-time field metadata.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {

    private boolean useRegion;

    public void setUseRegion(boolean useRegion) {
        this.useRegion = useRegion;
    }
}
