/*
 * A bean of a Long id, an item, one Customer and a set of Tag.
 */
package testbeans;

import java.util.HashSet;
import java.util.Set;

public class Order {
    private Long id;
    private String item;
    private Customer customer;
    /**
     * Starts as an empty set, so getTags can be added to without a null check; setTags replaces
     * the set object.
     */
    private Set<Tag> tags = new HashSet<Tag>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getItem() { return item; }
    public void setItem(String item) { this.item = item; }
    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer customer) { this.customer = customer; }
    public Set<Tag> getTags() { return tags; }
    public void setTags(Set<Tag> tags) { this.tags = tags; }
}
