package ch.feller.common.data.viewControlIdentifiers;

/**
 * Type of the "rowDictionary" property. The code reads that object as raw JSON, so this class
 * declares no fields of its own.
 */
public class RowDictionary {
}
