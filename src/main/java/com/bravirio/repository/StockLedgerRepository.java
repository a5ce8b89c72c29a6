package com.bravirio.repository;

import com.bravirio.entity.Product;
import com.bravirio.entity.StockLedger;
import com.bravirio.entity.StockMovementType;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Stock movements per product. Each entry stores the running balance after it.
 */
public interface StockLedgerRepository extends JpaRepository<StockLedger, Long> {
    List<StockLedger> findByProductOrderByCreatedAtDesc(Product product);

    /**
     * Oldest entries first; id breaks ties between equal timestamps so entries replay in insertion
     * order.
     */
    List<StockLedger> findByProductOrderByCreatedAtAscIdAsc(Product product);

    /**
     * Every movement produced by one source document.
     */
    List<StockLedger> findByReferenceTypeAndReferenceId(String referenceType, Long referenceId);

    /** Latest movement for a product — its balance_after equals current stock. */
    StockLedger findFirstByProductOrderByCreatedAtDescIdDesc(Product product);

    /**
     * A product with no movements has a balance of zero. The id ordering picks the last insert
     * when timestamps tie.
     */
    default BigDecimal currentBalance(Product product) {
        StockLedger last = findFirstByProductOrderByCreatedAtDescIdDesc(product);
        return last == null ? BigDecimal.ZERO : last.getBalanceAfter();
    }

    /** Entries of the given movement type that have no unit cost recorded. */
    List<StockLedger> findByMovementTypeAndUnitCostIsNull(StockMovementType movementType);

    /** COGS for a movement type over a period — uses the unit cost recorded on each entry. */
    @Query("SELECT COALESCE(SUM(l.quantity * l.unitCost), 0) FROM StockLedger l "
            + "WHERE l.movementType = :type AND l.createdAt >= :from AND l.createdAt < :to AND l.unitCost IS NOT NULL")
    BigDecimal sumCogs(@Param("type") StockMovementType type,
                       @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);
}
