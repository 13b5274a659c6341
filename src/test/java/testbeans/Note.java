/*
 * A bean of a Long noteId, a body, one Customer and a set of Tag. tags starts as null, unlike the
 * set in Order, which the rel_note add test covers.
 */
package testbeans;

import java.util.Set;

public class Note {
    private Long noteId;
    private String body;
    private Customer customer;
    private Set<Tag> tags;

    public Long getNoteId() { return noteId; }
    public void setNoteId(Long noteId) { this.noteId = noteId; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public Customer getCustomer() { return customer; }
    public void setCustomer(Customer customer) { this.customer = customer; }
    public Set<Tag> getTags() { return tags; }
    public void setTags(Set<Tag> tags) { this.tags = tags; }
}
