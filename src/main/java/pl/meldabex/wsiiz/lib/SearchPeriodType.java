/*
 * Enum of three search period values, DAYILY, WEEKLY and MONTHLY, carrying no extra data.
 */
package pl.meldabex.wsiiz.lib;

public enum SearchPeriodType {
    DAYILY, WEEKLY, MONTHLY
}
