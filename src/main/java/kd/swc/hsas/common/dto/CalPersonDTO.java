package kd.swc.hsas.common.dto;

/**
 * A calculation person found on an approve bill: id is the approve bill id, calPersonId the
 * calculation person.
 */
public class CalPersonDTO {

    /**
     * The approve bill id, not the person; the person is calPersonId.
     */
    private Long id;
    private Long calPersonId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }
}
