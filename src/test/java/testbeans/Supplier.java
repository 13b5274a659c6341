/*
 * A bean of a Long id, a name and a parent of its own type, which may be null, so suppliers can
 * form a chain.
 */
package testbeans;

public class Supplier {
    private Long id;
    private String name;
    private Supplier parent;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Supplier getParent() { return parent; }
    public void setParent(Supplier parent) { this.parent = parent; }
}
