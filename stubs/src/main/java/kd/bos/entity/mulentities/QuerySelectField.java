// Stand-in for the host platform's selected field of a query entity: its alias and display name.
package kd.bos.entity.mulentities;

public class QuerySelectField {

    private String alias;
    private String displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
