// Stand-in for the host platform's query entity type: a main type that also lists its selected fields
// and names the entity it stands over (its rows are that entity's rows).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    private final List<QuerySelectField> selectFields = new ArrayList<>();
    private String source;

    public QueryEntityType(String name) {
        super(name);
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    /** The entity whose rows this query entity reads, or null. */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
