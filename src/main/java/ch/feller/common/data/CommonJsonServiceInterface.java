/*
 * Contract for services with a single loadData entry point that takes no arguments and returns
 * nothing.
 */
package ch.feller.common.data;

public interface CommonJsonServiceInterface {
    void loadData();
}
