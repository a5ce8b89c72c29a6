/*
 * A persisted product category with a name, a short icon string and a type that defaults to goods;
 * isService reports whether that type is SERVICE.
 */
package com.bravirio.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A product grouping with a display icon; its type decides whether its products are services. */
@Entity
@Table(name = "categories")
public class Category {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;

    /**
     * Icon text is limited to 10 characters and may be null.
     */
    @Column(length = 10)
    private String icon;

    /**
     * Stored as the constant's name, so renaming a CategoryType constant would leave existing rows
     * unreadable; both constructors leave the type at GOODS.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private CategoryType type = CategoryType.GOODS;

    /**
     * The no-argument constructor is what JPA uses to build instances when loading rows.
     */
    public Category() {
    }

    /**
     * Sets only name and icon; the id stays null until the category is saved.
     */
    public Category(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public CategoryType getType() { return type; }
    public void setType(CategoryType type) { this.type = type; }

    /** True only for SERVICE categories. */
    public boolean isService() { return type == CategoryType.SERVICE; }
}
