/*
 * Carries one formula through parsing and code generation. The caller sets the formula text, its
 * identity, its salary item and the name-keyed catalogues of what the formula may reference.
 * Processing code then stores the split nodes, registers temporary variables in vrItemMap, adds
 * the unique code of each referenced item to the set for its kind, counts RESULT statements and
 * stores the generated script. The catalogues are held as plain references to the caller's maps.
 * The VR map and the unique-code sets are created here, and the getters return them directly
 * rather than as copies.
 */
package kd.swc.hsas.common.formula.vo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A formula being parsed and its result. In: the formula text, its id, name and salary item, and
 * the catalogues of what it may reference (items by name: salary SL, business BS, business
 * properties, support SP, functions FC, data grades, accumulators AC, fetch items FT). Out: the
 * split nodes, the unique codes of everything referenced, the temporary variables (VR) it
 * defines, the number of RESULT statements and the generated script.
 */
public class FormulaInfo {

    /**
     * These fields hold the identity and source text of the formula. executeCode stays null until
     * a caller sets the generated script.
     */
    private String id;
    private String name;
    private String originalCode;
    private String uniqueKeyCode;
    private String executeCode;
    /**
     * This flag defaults to false until a caller marks the formula as a prorated item formula.
     */
    private boolean prorateItemFormula;
    private SalaryItem salaryItem;
    private List<OriginalNode> originalNodes;
    /**
     * The count starts at 0 and only grows, through addResultCount. Nothing resets it, so a reused
     * instance keeps counting from its earlier total.
     */
    private int resultCount;

    /**
     * Each catalogue is keyed by item name, and each value is that item's attribute map. They are
     * null until set and are held by reference, so later changes the caller makes to a map are
     * visible here.
     */
    private Map<String, Map<String, Object>> bsItemMap;
    private Map<String, Map<String, Object>> bsPropItemMap;
    private Map<String, Map<String, Object>> slItemMap;
    private Map<String, Map<String, Object>> spItemMap;
    private Map<String, Map<String, Object>> fcMap;
    private Map<String, Map<String, Object>> dmMap;
    private Map<String, Map<String, Object>> acMap;
    private Map<String, Map<String, Object>> ftMap;
    /**
     * Unlike the supplied catalogues, the temporary variable map is created here and is never
     * null.
     */
    private final Map<String, Map<String, Object>> vrItemMap = new HashMap<>(16);

    /**
     * Each set is a LinkedHashSet, so a code referenced several times is recorded once, at the
     * position of its first reference; for example, adding A, B, A leaves [A, B]. The sets start
     * empty and also accept a null code as an entry.
     */
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> dmUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> bsUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> bspUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> slUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> spUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> acUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> ftUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> vrUniqueCodeSet = new LinkedHashSet<>(16);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public SalaryItem getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(SalaryItem salaryItem) {
        this.salaryItem = salaryItem;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes;
    }

    public void addResultCount() {
        resultCount++;
    }

    public int getResultCount() {
        return resultCount;
    }

    public Map<String, Map<String, Object>> getBsItemMap() {
        return bsItemMap;
    }

    public void setBsItemMap(Map<String, Map<String, Object>> bsItemMap) {
        this.bsItemMap = bsItemMap;
    }

    public Map<String, Map<String, Object>> getBsPropItemMap() {
        return bsPropItemMap;
    }

    public void setBsPropItemMap(Map<String, Map<String, Object>> bsPropItemMap) {
        this.bsPropItemMap = bsPropItemMap;
    }

    public Map<String, Map<String, Object>> getSlItemMap() {
        return slItemMap;
    }

    public void setSlItemMap(Map<String, Map<String, Object>> slItemMap) {
        this.slItemMap = slItemMap;
    }

    public Map<String, Map<String, Object>> getSpItemMap() {
        return spItemMap;
    }

    public void setSpItemMap(Map<String, Map<String, Object>> spItemMap) {
        this.spItemMap = spItemMap;
    }

    public Map<String, Map<String, Object>> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, Map<String, Object>> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Map<String, Object>> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Map<String, Object>> dmMap) {
        this.dmMap = dmMap;
    }

    public Map<String, Map<String, Object>> getAcMap() {
        return acMap;
    }

    public void setAcMap(Map<String, Map<String, Object>> acMap) {
        this.acMap = acMap;
    }

    public Map<String, Map<String, Object>> getFtMap() {
        return ftMap;
    }

    public void setFtMap(Map<String, Map<String, Object>> ftMap) {
        this.ftMap = ftMap;
    }

    /**
     * Returns the live map, so entries put through this map and through addVRItemDataToMap end up
     * in the same place.
     */
    public Map<String, Map<String, Object>> getVrItemMap() {
        return vrItemMap;
    }

    /**
     * Registers a temporary variable under its name.
     */
    public void addVRItemDataToMap(String name, Map<String, Object> vrData) {
        // A second variable with the same name replaces the first entry, because HashMap.put
        // overwrites the existing value.
        vrItemMap.put(name, vrData);
    }

    public void addFcUniqueCode(String uniqueCode) {
        fcUniqueCodeSet.add(uniqueCode);
    }

    public void addDmUniqueCode(String uniqueCode) {
        dmUniqueCodeSet.add(uniqueCode);
    }

    public void addBsUniqueCode(String uniqueCode) {
        bsUniqueCodeSet.add(uniqueCode);
    }

    public void addBspUniqueCode(String uniqueCode) {
        bspUniqueCodeSet.add(uniqueCode);
    }

    public void addSlUniqueCode(String uniqueCode) {
        slUniqueCodeSet.add(uniqueCode);
    }

    public void addSpUniqueCode(String uniqueCode) {
        spUniqueCodeSet.add(uniqueCode);
    }

    public void addAcUniqueCode(String uniqueCode) {
        acUniqueCodeSet.add(uniqueCode);
    }

    public void addFtUniqueCode(String uniqueCode) {
        ftUniqueCodeSet.add(uniqueCode);
    }

    public void addVrUniqueCode(String uniqueCode) {
        vrUniqueCodeSet.add(uniqueCode);
    }

    /**
     * These getters return the sets themselves, so callers can read the recorded codes and can
     * also modify them.
     */
    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }

    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getVrUniqueCodeSet() {
        return vrUniqueCodeSet;
    }
}
