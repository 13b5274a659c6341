/*
 * A bean of a Long id, name, Double weight, Integer qty, Date made and Boolean active. Every
 * property uses a wrapper or object type, so each can be null. getMade hands out the stored Date
 * object itself, which is mutable.
 */
package testbeans;

import java.util.Date;

public class Widget {
    private Long id;
    private String name;
    private Double weight;
    private Integer qty;
    private Date made;
    private Boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getWeight() { return weight; }
    public void setWeight(Double weight) { this.weight = weight; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
    public Date getMade() { return made; }
    public void setMade(Date made) { this.made = made; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
}
