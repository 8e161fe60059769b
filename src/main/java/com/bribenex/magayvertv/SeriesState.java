package com.bribenex.magayvertv;

/** Estado simples em memória para navegar entre as telas de séries. */
public final class SeriesState {
    /**
     * Written by the list screen just before the detail screen opens. It lives only in memory, so
     * it is null in a fresh process.
     */
    public static volatile SeriesCatalog.SeriesInfo currentSeries;
    private SeriesState() { }
}
