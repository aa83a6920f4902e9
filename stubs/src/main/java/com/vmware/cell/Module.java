/*
 * Stand-in for the cell's module contract (com.vmware.cell.Module): a module names itself and the
 * Spring context files the cell loads for it.
 */
package com.vmware.cell;

/**
 * A module the cell loads.
 */
public interface Module {

    String name();

    String[] contexts();
}
