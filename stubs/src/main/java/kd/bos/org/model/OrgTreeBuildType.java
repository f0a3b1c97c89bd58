// Stand-in for the host platform's OrgTreeBuildType: how an org tree is built from a range of orgs.
package kd.bos.org.model;

public enum OrgTreeBuildType {
    /** Orgs of the range whose parent is outside the range become top nodes. */
    SKIP_HIDDEN_PARENT_ALL
}
