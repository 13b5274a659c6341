/*
 * A bean of a Long id, name, Double price, Integer qty and one Supplier. HqlFetchTest expects the
 * product and hql_product fetches to return instances of it.
 */
package testbeans;

public class Product {
    private Long id;
    private String name;
    private Double price;
    private Integer qty;
    private Supplier supplier;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getPrice() { return price; }
    public void setPrice(Double price) { this.price = price; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
    public Supplier getSupplier() { return supplier; }
    public void setSupplier(Supplier supplier) { this.supplier = supplier; }
}
