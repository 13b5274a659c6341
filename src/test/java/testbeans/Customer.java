/*
 * A bean of a Long id, a name and a set of Order records; orders stays null until it is set.
 */
package testbeans;

import java.util.Set;

public class Customer {
    private Long id;
    private String name;
    private Set<Order> orders;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Set<Order> getOrders() { return orders; }
    public void setOrders(Set<Order> orders) { this.orders = orders; }
}
