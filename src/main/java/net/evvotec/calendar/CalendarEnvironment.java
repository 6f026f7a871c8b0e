/*
 * Lists the four environments a calendar setup can target: PUB, QA, DEV and PRE_PROD.
 */
package net.evvotec.calendar;

public enum CalendarEnvironment {
    PUB,
    QA,
    DEV,
    PRE_PROD
}
