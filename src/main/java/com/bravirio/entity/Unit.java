/*
 * Maps one row of units: a required display name of at most 50 characters and an optional EFRIS
 * unit code, which the stock-in sync sends as each line's measure unit.
 */
package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A unit of measure with the code EFRIS uses for it, e.g. "PCE". */
@Entity
@Table(name = "units")
public class Unit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 50)
    private String name;

    @Column(name = "efris_unit_code", length = 20)
    private String efrisUnitCode;

    /**
     * No-argument constructor for JPA; the id stays null until the row is saved.
     */
    public Unit() {
    }

    public Unit(String name, String efrisUnitCode) {
        this.name = name;
        this.efrisUnitCode = efrisUnitCode;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEfrisUnitCode() { return efrisUnitCode; }
    public void setEfrisUnitCode(String efrisUnitCode) { this.efrisUnitCode = efrisUnitCode; }
}
