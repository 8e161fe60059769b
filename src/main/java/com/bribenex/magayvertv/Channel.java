/*
 * Holds one immutable playlist entry: its stream address, display fields, optional request
 * headers, menu section, adult flag and optional series position. The public constructor
 * normalizes missing values. The Parcel constructor reads back exactly the fields writeToParcel
 * wrote, in the same order, so a Channel can be passed through an Intent or saved state and
 * rebuilt field for field.
 */
package com.bribenex.magayvertv;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {
    public final String name;
    public final String url;
    public final String logo;      // tvg-logo, puede ser null
    public final String group;     // group-title, "Sem categoria" si falta
    public final String tvgId;     // id del canal en la guía EPG
    public final String userAgent; // opcional
    public final String referrer;  // opcional
    // Sección del menú a la que pertenece:
    // 0=Tv en directo, 1=Películas, 2=Series, 3=Dorama, 4=Anime, 5=Radio
    public final int section;
    // Contenido para adultos
    public final boolean adult;
    // Si es episodio de una serie: nombre base y número de episodio
    // (season/episode quedan en -1 si no es un episodio)
    public final String seriesTitle;
    public final int season;
    public final int episode;

    public static final int SECTION_LIVE = 0;
    public static final int SECTION_VOD = 1;
    public static final int SECTION_SERIES = 2;
    public static final int SECTION_DORAMAS = 3;
    public static final int SECTION_ANIMES = 4;
    // Radio (streams de audio).
    public static final int SECTION_RADIO = 5;

    /**
     * Short form for live channels: section LIVE, not adult, no series title, and season and
     * episode both -1.
     */
    public Channel(String name, String url, String logo, String group,
                   String tvgId, String userAgent, String referrer) {
        this(name, url, logo, group, tvgId, userAgent, referrer,
                SECTION_LIVE, false, null, -1, -1);
    }

    public Channel(String name, String url, String logo, String group,
                   String tvgId, String userAgent, String referrer,
                   int section, boolean adult, String seriesTitle,
                   int season, int episode) {
        this.name = name != null ? name : "";
        this.url = url != null ? url : "";
        // An empty logo becomes null, so callers need only a null check; "" is stored as null.
        this.logo = (logo == null || logo.isEmpty()) ? null : logo;
        // A missing or empty group falls back to the fixed label "Sem categoria", so grouping
        // never sees null or empty.
        this.group = (group == null || group.isEmpty()) ? "Sem categoria" : group;
        // tvgId, userAgent and referrer are kept exactly as given, null included.
        this.tvgId = tvgId;
        this.userAgent = userAgent;
        this.referrer = referrer;
        this.section = section;
        this.adult = adult;
        this.seriesTitle = seriesTitle;
        this.season = season;
        this.episode = episode;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering one side
     * alone shifts every later value. No normalization happens here, because the values were
     * normalized when the original was built.
     */
    protected Channel(Parcel in) {
        name = in.readString();
        url = in.readString();
        logo = in.readString();
        group = in.readString();
        tvgId = in.readString();
        userAgent = in.readString();
        referrer = in.readString();
        section = in.readInt();
        // The boolean travels as a single byte, 1 for true and 0 for false.
        adult = in.readByte() != 0;
        seriesTitle = in.readString();
        season = in.readInt();
        episode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(logo);
        dest.writeString(group);
        dest.writeString(tvgId);
        dest.writeString(userAgent);
        dest.writeString(referrer);
        dest.writeInt(section);
        dest.writeByte((byte) (adult ? 1 : 0));
        dest.writeString(seriesTitle);
        dest.writeInt(season);
        dest.writeInt(episode);
    }

    /**
     * No file descriptors are carried, so the content flags are 0.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * The Parcelable mechanism looks up this static field to rebuild single Channel objects and
     * arrays.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override public Channel createFromParcel(Parcel in) { return new Channel(in); }
        @Override public Channel[] newArray(int size) { return new Channel[size]; }
    };
}
