package com.bribenex.magayvertv;

import java.util.ArrayList;
import java.util.List;

/** Fila estática da categoria que está sendo assistida (usada pelo player e pelo painel). */
public final class PlaybackQueue {

    private static final List<Channel> LIST = new ArrayList<>();
    private static int index;
    private static String label = "";

    private PlaybackQueue() {}

    public static synchronized void set(List<Channel> list, int position, String newLabel) {
        LIST.clear();
        if (list != null) LIST.addAll(list);
        index = position;
        label = newLabel != null ? newLabel : "";
    }

    /** Canal atual; null com a fila vazia. */
    public static synchronized Channel current() {
        return index >= 0 && index < LIST.size() ? LIST.get(index) : null;
    }

    public static synchronized List<Channel> list() {
        return new ArrayList<>(LIST);
    }

    public static synchronized int index() {
        return index;
    }

    public static synchronized void setIndex(int i) {
        index = i;
    }

    public static synchronized String label() {
        return label;
    }

    /** Anda delta posições; devolve o novo canal, ou null se não há para onde ir. */
    public static synchronized Channel advance(int delta) {
        int next = index + delta;
        if (next < 0 || next >= LIST.size()) return null;
        index = next;
        return LIST.get(next);
    }
}
