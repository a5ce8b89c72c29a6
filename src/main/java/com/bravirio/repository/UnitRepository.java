/*
 * Finds Unit rows by name, ignoring case, or by EFRIS unit code, and lists the EFRIS code of every
 * unit.
 */
package com.bravirio.repository;

import com.bravirio.entity.Unit;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface UnitRepository extends JpaRepository<Unit, Long> {
    Optional<Unit> findByNameIgnoreCase(String name);

    /**
     * Returns only the first match when several units share a code.
     */
    Optional<Unit> findFirstByEfrisUnitCode(String efrisUnitCode);

    /**
     * Returns one value per unit, so repeated codes appear more than once.
     */
    @Query("SELECT u.efrisUnitCode FROM Unit u")
    List<String> findAllEfrisUnitCodes();
}
