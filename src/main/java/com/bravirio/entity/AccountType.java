/*
 * Lists the two kinds of money account: cash and bank.
 */
package com.bravirio.entity;

public enum AccountType { CASH, BANK }
