/*
 * Period over which a contract's progress is counted and reset.
 */
package com.example.mythicdungeons.contracts;

public enum ContractType {
    DAILY,
    WEEKLY
}
