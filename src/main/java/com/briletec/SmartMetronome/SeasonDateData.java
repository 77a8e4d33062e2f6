/*
 * Immutable. SeasonColorSettingDialogFragment scans all entries in list order and keeps the last
 * one whose dateFrom is not after today.
 */
package com.briletec.SmartMetronome;

import java.util.Date;

/**
 * From dateFrom on, the seasonal theme uses sSeasonColorPatterns.get(seasonColorPattern).
 */
public class SeasonDateData {
    public final Date dateFrom;
    public final int seasonColorPattern;

    public SeasonDateData(Date dateFrom, int seasonColorPattern) {
        this.dateFrom = dateFrom;
        this.seasonColorPattern = seasonColorPattern;
    }
}
