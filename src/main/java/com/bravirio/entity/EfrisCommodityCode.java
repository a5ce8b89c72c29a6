/*
 * A persisted entry of the EFRIS commodity list, made of a code, a name and a class name, searched
 * when products are registered.
 */
package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** An entry of the EFRIS commodity category list, searched when registering products. */
@Entity
@Table(name = "efris_commodity_codes")
public class EfrisCommodityCode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and unique, so the database rejects a second row with the same code; the startup
     * loader looks codes up by this value before inserting.
     */
    @Column(name = "commodity_code", nullable = false, unique = true, length = 50)
    private String commodityCode;

    /**
     * Name and class name are optional and must fit in 255 characters each.
     */
    @Column(name = "commodity_name", length = 255)
    private String commodityName;

    @Column(name = "class_name", length = 255)
    private String className;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCommodityCode() { return commodityCode; }
    public void setCommodityCode(String commodityCode) { this.commodityCode = commodityCode; }
    public String getCommodityName() { return commodityName; }
    public void setCommodityName(String commodityName) { this.commodityName = commodityName; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
}
