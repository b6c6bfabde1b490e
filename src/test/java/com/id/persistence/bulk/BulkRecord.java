/*
 * JPA entity on table BULKRECORD with a Long key and two nullable columns, a text of up to 1000
 * characters and an Integer, so the bulk file tests can store nulls, empty strings and negative
 * numbers.
 */
package com.id.persistence.bulk;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity of the bulk file tests.
 */
@Entity
@Table(name = "BULKRECORD")
public class BulkRecord {

    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "TEXT", length = 1000)
    private String text;

    @Column(name = "AMOUNT")
    private Integer amount;

    /**
     * JPA needs this no-argument constructor to build instances when it reads rows.
     */
    public BulkRecord() {
    }

    public BulkRecord(Long id, String text, Integer amount) {
        this.id = id;
        this.text = text;
        this.amount = amount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
