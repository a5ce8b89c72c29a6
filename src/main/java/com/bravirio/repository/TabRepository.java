/*
 * Lists Tab rows with the most recently opened first, by one status, by several statuses or all
 * together, and finds a tab for a dining table.
 */
package com.bravirio.repository;

import com.bravirio.entity.Tab;
import com.bravirio.entity.TabStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TabRepository extends JpaRepository<Tab, Long> {
    List<Tab> findByStatusOrderByOpenedAtDesc(TabStatus status);
    List<Tab> findByStatusInOrderByOpenedAtDesc(Collection<TabStatus> statuses);
    List<Tab> findAllByOrderByOpenedAtDesc();
    /**
     * Returns one tab on that table whose status is in the set. No ordering decides which tab
     * comes back when several match.
     */
    Optional<Tab> findFirstByDiningTableIdAndStatusIn(Long diningTableId, Collection<TabStatus> statuses);
}
