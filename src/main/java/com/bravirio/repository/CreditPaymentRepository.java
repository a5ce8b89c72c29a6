/*
 * Lists and totals CreditPayment rows, either for one Sale or for one Customer, showing how much
 * has been paid against credit.
 */
package com.bravirio.repository;

import com.bravirio.entity.CreditPayment;
import com.bravirio.entity.Customer;
import com.bravirio.entity.Sale;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CreditPaymentRepository extends JpaRepository<CreditPayment, Long> {

    List<CreditPayment> findBySaleOrderByPaymentDateDesc(Sale sale);

    List<CreditPayment> findByCustomerOrderByPaymentDateDesc(Customer customer);

    /**
     * COALESCE returns 0 when the sale has no payments, so callers get a number rather than null.
     */
    @Query("SELECT COALESCE(SUM(p.amount), 0) FROM CreditPayment p WHERE p.sale = :sale")
    BigDecimal sumBySale(@Param("sale") Sale sale);

    /**
     * Gives the same total for a customer, across all of that customer's payments, and 0 when
     * there are none.
     */
    @Query("SELECT COALESCE(SUM(p.amount), 0) FROM CreditPayment p WHERE p.customer = :customer")
    BigDecimal sumByCustomer(@Param("customer") Customer customer);
}
