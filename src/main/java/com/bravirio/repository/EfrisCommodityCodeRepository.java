/*
 * Searches the EfrisCommodityCode catalogue by text and fetches a single entry by its exact code.
 */
package com.bravirio.repository;

import com.bravirio.entity.EfrisCommodityCode;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EfrisCommodityCodeRepository extends JpaRepository<EfrisCommodityCode, Long> {

    /**
     * Name and class match the term anywhere, but the code matches only as a prefix, so term "10"
     * matches code "1011" but not "2101". Case handling follows the database's LIKE rules, and the
     * Pageable caps how many rows come back.
     */
    @Query("select c from EfrisCommodityCode c "
            + "where c.commodityName like concat('%', :term, '%') "
            + "or c.className like concat('%', :term, '%') "
            + "or c.commodityCode like concat(:term, '%') "
            + "order by c.commodityName")
    List<EfrisCommodityCode> search(@Param("term") String term, Pageable pageable);

    /** Exact code lookup. */
    EfrisCommodityCode findByCommodityCode(String commodityCode);
}
