/*
 * A persisted customer with a name, optional TIN and address, a running balance owed from credit
 * sales and an active flag.
 */
package com.bravirio.entity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A buyer, with the amount they still owe from credit sales. */
@Entity
@Table(name = "customers")
public class Customer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 150)
    private String name;

    /**
     * The TIN is optional and limited to 30 characters.
     */
    @Column(length = 30)
    private String tin;

    @Column(length = 255)
    private String address;

    /** Outstanding amount owed; starts at zero and grows with unpaid credit sales. */
    @Column(precision = 14, scale = 2, nullable = false)
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * New customers start active.
     */
    @Column(nullable = false)
    private boolean active = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTin() { return tin; }
    public void setTin(String tin) { this.tin = tin; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    /**
     * The balance only changes through this setter; this class never adds sales or subtracts
     * payments itself.
     */
    public BigDecimal getBalance() { return balance; }
    public void setBalance(BigDecimal balance) { this.balance = balance; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
