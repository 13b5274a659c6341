/*
 * A bean of a Long id and a label; Order and Note hold sets of it.
 */
package testbeans;

public class Tag {
    private Long id;
    private String label;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
