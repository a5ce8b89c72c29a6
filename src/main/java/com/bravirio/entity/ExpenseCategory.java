/*
 * Fixed list of nine categories an expense can be filed under.
 */
package com.bravirio.entity;

public enum ExpenseCategory {
    RENT, SALARIES, UTILITIES, TRANSPORT, MAINTENANCE, SUPPLIES, MARKETING, LOAN_REPAYMENT, OTHER
}
