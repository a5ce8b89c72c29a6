/*
 * Lists DiningTable rows by display order and then by table number, and counts active tables in a
 * given status.
 */
package com.bravirio.repository;

import com.bravirio.entity.DiningTable;
import com.bravirio.entity.TableStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiningTableRepository extends JpaRepository<DiningTable, Long> {
    List<DiningTable> findByActiveTrueOrderByDisplayOrderAscTableNumberAsc();
    /**
     * Unlike the active-only listing, this one includes inactive tables.
     */
    List<DiningTable> findAllByOrderByDisplayOrderAscTableNumberAsc();
    long countByStatusAndActiveTrue(TableStatus status);
}
