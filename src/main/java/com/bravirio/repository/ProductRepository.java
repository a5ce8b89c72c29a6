package com.bravirio.repository;

import com.bravirio.entity.EfrisSyncStatus;
import com.bravirio.entity.Product;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Products keyed by Long id; the code is unique.
 */
public interface ProductRepository extends JpaRepository<Product, Long> {
    /**
     * An unknown code gives an empty Optional; the stock-in import turns that into a row error.
     */
    Optional<Product> findByCode(String code);
    /**
     * The product import uses this to skip rows whose code already exists.
     */
    boolean existsByCode(String code);
    List<Product> findByActiveTrue();
    /** Products in any of the given EFRIS sync statuses. */
    List<Product> findByEfrisSyncStatusInOrderByNameAsc(Collection<EfrisSyncStatus> statuses);
    /**
     * Case-insensitive substring match on name or code; the order comes from pageable.
     */
    @Query("SELECT p FROM Product p WHERE LOWER(p.name) LIKE LOWER(CONCAT('%',:q,'%')) OR LOWER(p.code) LIKE LOWER(CONCAT('%',:q,'%'))")
    Page<Product> search(@Param("q") String query, Pageable pageable);
}
