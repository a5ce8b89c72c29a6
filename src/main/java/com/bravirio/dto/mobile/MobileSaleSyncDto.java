package com.bravirio.dto.mobile;

import java.math.BigDecimal;
import java.util.List;

/**
 * A single POS sale record exchanged with the mobile device.
 */
public class MobileSaleSyncDto {
    public Long    id;
    public String  customerName;
    public String  operatorName;
    public String  paymentMethod; // CASH | MOBILE_MONEY | CREDIT
    public BigDecimal amountPaid;
    /**
     * Lines carry only code, quantity and unit price. No totals or tax are stored on this record.
     */
    public List<MobileSaleItemDto> items;

    // EFRIS result fields
    public String invoiceNumber;
    public String efrisStatus;
    public String efrisInvoiceNo;
    public String efrisInvoiceId;
    public String efrisAntifakeCode;
    public String efrisQrCode;
    public String efrisSyncMessage;
}
