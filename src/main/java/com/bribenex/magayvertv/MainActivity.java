/*
 * Main screen of the app. After a license check it loads the channel playlist through
 * PlaylistRepo, and every load or refresh result lands in one callback. That callback stores the
 * list in all, rebuilds the section tabs and genre chips, and reapplies the filter. Filtering runs
 * in a fixed chain: the section picks sectionList out of all, then the genre or favorites chip
 * narrows it by selectedGroup, then the search box narrows it by accent-free text, and the result
 * is sorted by folder rank and handed to the adapter. Adult groups stay hidden from both the chips
 * and the list until the Parental password is accepted.
 */
package com.bribenex.magayvertv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tela principal: abas de seção, chips de gênero, lista, busca e atualização. */
public class MainActivity extends AppCompatActivity implements ChannelAdapter.Listener {

    /** Lista completa carregada da playlist (usada pelas outras telas). */
    public static volatile List<Channel> FULL_LIST = new ArrayList<>();

    /** Desbloqueio do conteúdo 18+ nesta sessão. */
    private static boolean adultoDesbloqueado = false;

    private OutlinedTitleView title;
    private EditText search;
    private LinearLayout sectionChips, chips;
    private RecyclerView list;
    private TextView status, empty;

    /**
     * all holds the whole playlist, sectionList holds the current section's subset refilled by
     * rebuildChips, and visible holds what passes the genre and search filters; visible is
     * refilled in place on each applyFilter, which is why onChannelClick hands the player a copy.
     */
    private final List<Channel> all = new ArrayList<>();
    private final List<Channel> sectionList = new ArrayList<>();
    private final List<Channel> visible = new ArrayList<>();

    private ChannelAdapter adapter;
    private int currentSection = Channel.SECTION_LIVE;
    /**
     * Besides a group name or null, this may hold the favorites label, which applyFilter treats as
     * a filter on saved stream URLs instead of a group.
     */
    private String selectedGroup = null; // null = todos da seção
    private String query = "";
    /**
     * True while a load is in flight; applyFilter reads it to keep the empty-results message
     * hidden.
     */
    private boolean loading;

    /** Intervalo mínimo entre atualizações automáticas do guia (6 h). */
    private static final long EPG_REFRESH_INTERVAL = 6 * 60 * 60 * 1000L;

    /** Verifica automaticamente se o guia precisa ser atualizado e baixa em background. */
    private void maybeDownloadEpg() {
        // Does nothing when auto-update is off or the playlist brought no guide URLs.
        if (!Prefs.epgAuto(this)) return;
        if (PlaylistRepo.epgUrls.isEmpty()) return;
        long last = Prefs.epgLastUpdate(this);
        // With the 6 h interval (21,600,000 ms), a last update 5 h ago gives 18,000,000 <
        // 21,600,000 and returns; at 7 h it proceeds.
        if (System.currentTimeMillis() - last < EPG_REFRESH_INTERVAL) return;
        // The guide is fetched for the full playlist, not the filtered view; the completion work
        // is posted to the UI thread so the toast and the row refresh run there, whichever thread
        // calls onDone.
        EpgManager.downloadAsync(this, all, new EpgManager.Status() {
            @Override public void onStatus(String m) {}
            @Override public void onDone(boolean ok, String m) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, m,
                            Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Shared by the first load and the refresh button, so both rebuild the screen the same way; on
     * success the genre resets to all and chips are rebuilt before applyFilter, because
     * applyFilter reads the sectionList that rebuildChips fills.
     */
    private final PlaylistRepo.Callback callback = new PlaylistRepo.Callback() {
        @Override public void onLoaded(List<Channel> list, boolean fromCache) {
            all.clear();
            all.addAll(list);
            // FULL_LIST now points at this activity's own list object, so later clears and refills
            // of all are seen by screens that read it.
            FULL_LIST = all;

            // Reconstrói o catálogo de séries com a lista nova
            SeriesCatalog.rebuild(all);

            // Must precede applyFilter, otherwise the empty-results message would still be
            // suppressed.
            setLoading(false);
            selectedGroup = null;
            rebuildSectionChips();
            rebuildChips();
            applyFilter();

            status.setText(getString(R.string.status_counts,
                    all.size(), countGroups()));
            if (fromCache) status.append("  •  " + getString(R.string.cached));
            // The guide check runs only after a successful load, since it needs the freshly filled
            // list.
            maybeDownloadEpg();
        }

        @Override public void onError(Exception e, boolean hadCache) {
            // With a cache the previously loaded channels stay on screen and only the status line
            // changes; without one the empty view shows the exception message.
            if (hadCache) {
                Toast.makeText(MainActivity.this, R.string.update_failed_using_cache,
                        Toast.LENGTH_LONG).show();
                setLoading(false);
                status.setText(getString(R.string.status_counts, all.size(), countGroups())
                        + "  •  " + getString(R.string.cached));
            } else {
                setLoading(false);
                empty.setVisibility(View.VISIBLE);
                empty.setText(getString(R.string.load_error, e.getMessage()));
                status.setText(R.string.no_channels);
            }
        }
    };



    /** É o grupo "Proibidão"/18+ ainda não desbloqueado. */
    private boolean grupoBloqueado(String group) {
        // A null group is never locked; the check is a case-sensitive substring match on the
        // accented word.
        return group != null && group.contains("Proibidão") && !adultoDesbloqueado;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sem licença ativa, a tela de chave fica à frente
        if (!LicenseManager.isActivated(this)) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            // Returning matters: without it the code below would look up views in an activity that
            // has no layout.
            return;
        }
        setContentView(R.layout.activity_main);
        // Parental is set up before any chip or filter code calls into it.
        Parental.init(this);

        title = findViewById(R.id.title);
        search = findViewById(R.id.search);
        sectionChips = findViewById(R.id.sectionChips);
        chips = findViewById(R.id.chips);
        list = findViewById(R.id.list);
        status = findViewById(R.id.status);
        empty = findViewById(R.id.empty);

        findViewById(R.id.btnSettings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Refresh shows the spinner and reuses the same callback, so its result is handled exactly
        // like the first load.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            Toast.makeText(this, R.string.updating, Toast.LENGTH_SHORT).show();
            setLoading(true);
            PlaylistRepo.refresh(this, callback);
        });

        adapter = new ChannelAdapter(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        list.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Every keystroke reruns the whole filter over sectionList.
                query = s.toString();
                applyFilter();
            }
        });

        // The spinner goes on first, so the empty view stays hidden until the callback clears
        // loading.
        setLoading(true);
        PlaylistRepo.load(this, callback);
    }

    /**
     * Counts distinct group names over the whole playlist, whatever the section or lock state; a
     * null group counts as one entry.
     */
    private int countGroups() {
        Set<String> s = new HashSet<>();
        for (Channel c : all) s.add(c.group);
        return s.size();
    }

    private void setLoading(boolean on) {
        loading = on;
        findViewById(R.id.progress).setVisibility(on ? View.VISIBLE : View.GONE);
        // The status line is overwritten while loading; the callbacks write the counts back when
        // they finish.
        if (on) status.setText(R.string.loading_playlist);
    }

    // ---- Abas de seção ----

    private void rebuildSectionChips() {
        // Rebuilt from scratch on each section switch so every chip's selected state matches
        // currentSection; counts come from the whole playlist, not from the current filter.
        sectionChips.removeAllViews();
        sectionChips.addView(makeSectionChip("🔴 " + getString(R.string.section_tv),
                SeriesCatalog.bySection(all, Channel.SECTION_LIVE).size(), Channel.SECTION_LIVE));
        sectionChips.addView(makeSectionChip("🎬 " + getString(R.string.section_vod),
                SeriesCatalog.bySection(all, Channel.SECTION_VOD).size(), Channel.SECTION_VOD));
        // The series chip carries section -1, which makeSectionChip turns into a link to the
        // series screen; its count is the catalog size, not a section count.
        sectionChips.addView(makeSectionChip("📺 Séries", SeriesCatalog.all().size(), -1));
        sectionChips.addView(makeSectionChip("🌸 Doramas",
                SeriesCatalog.bySection(all, Channel.SECTION_DORAMAS).size(), Channel.SECTION_DORAMAS));
        sectionChips.addView(makeSectionChip("⚡ Animes",
                SeriesCatalog.bySection(all, Channel.SECTION_ANIMES).size(), Channel.SECTION_ANIMES));
        sectionChips.addView(makeSectionChip("📻 " + getString(R.string.section_radio),
                SeriesCatalog.bySection(all, Channel.SECTION_RADIO).size(), Channel.SECTION_RADIO));
    }

    private View makeSectionChip(String label, int count, int section) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_chip, sectionChips, false);
        tv.setText(label + "  (" + count + ")");
        tv.setOnClickListener(v -> {
            // chip especial: Séries abre o catálogo organizado
            if (section == -1) {
                startActivity(new Intent(this, SeriesListActivity.class));
                return;
            }
            // The genre is cleared and both chip rows are rebuilt before filtering, because
            // sectionList changes only in rebuildChips.
            currentSection = section;
            selectedGroup = null;
            rebuildSectionChips();
            rebuildChips();
            applyFilter();
            list.smoothScrollToPosition(0);
        });
        // highlightChips compares this tag with "sec"+currentSection; the series chip gets
        // "sec-1", which never matches because tapping it never sets currentSection.
        tv.setTag("sec" + section);
        tv.setSelected(section == currentSection && section != -1);
        return tv;
    }

    // ---- Chips de gênero da seção atual ----

    private void rebuildChips() {
        // While the folder is locked, adult entries are left out of the genre counts and only
        // tallied for the lock chip. The "all" chip still counts the whole section.
        sectionList.clear();
        sectionList.addAll(SeriesCatalog.bySection(all, currentSection));

        // Ordered by first appearance in the section, though the keys are re-sorted below.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Set<String> favs = Prefs.favorites(this);
        int adultoOculto = 0;
        for (Channel c : sectionList) {
            if (Parental.pastaProibidaoBloqueada(c.group)) {
                adultoOculto++;
                continue;
            }
            Integer n = counts.get(c.group);
            counts.put(c.group, (n == null ? 0 : n) + 1);
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        // Groups are ordered by folderRank first, then by name ignoring case, e.g. "Pluto TV"
        // (rank 1) comes before "VOD Lançamentos" (rank 2), and two rank-0 groups "Globo" and
        // "band" come out as "band", "Globo".
        Collections.sort(keys, (a, b) -> {
            int ra = folderRank(a), rb = folderRank(b);
            if (ra != rb) return Integer.compare(ra, rb);
            return a.compareToIgnoreCase(b);
        });

        chips.removeAllViews();
        // Shown only when at least one favorite is saved; its count is every saved favorite across
        // all sections, not just those in this one.
        if (!favs.isEmpty()) {
            chips.addView(makeChip("★ Favoritos", favs.size(), "★ Favoritos"));
        }
        chips.addView(makeChip(getString(R.string.all_channels), sectionList.size(), null));
        for (String g : keys) chips.addView(makeChip(g, counts.get(g), g));
        // "Proibidão" nunca aparece normalmente — só pelo cadeado com senha
        if (adultoOculto > 0 && !Parental.pastaDesbloqueada()) {
            chips.addView(makeLockedChip("🔒 Proibidão 18+", adultoOculto));
        }

        // A selection with no chip left (new section, or a group gone after a refresh) falls back
        // to all; the favorites selection is kept even if it now matches nothing.
        if (selectedGroup != null && !keys.contains(selectedGroup)
                && !"★ Favoritos".equals(selectedGroup)) {
            selectedGroup = null;
        }
    }

    /** Cadeado da pasta Proibidão: com a senha correta, abre a pasta. */
    private View makeLockedChip(String label, int count) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_chip, chips, false);
        tv.setText(label + "  (" + count + ")");
        tv.setOnClickListener(v -> {
            // A new numeric, masked field is built on each tap; its text is trimmed before being
            // checked.
            EditText pin = new EditText(MainActivity.this);
            pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pin.setHint("Senha");
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("🔒 Conteúdo 18+")
                .setMessage("Digite a senha para abrir a pasta Proibidão:")
                    .setView(pin)
                    .setPositiveButton("Abrir", (d, w) -> {
                        if (Parental.desbloquearPasta(pin.getText().toString().trim())) {
                            Toast.makeText(MainActivity.this,
                                    "Proibidão desbloqueado nesta sessão",
                                    Toast.LENGTH_SHORT).show();
                            // Chips are rebuilt first so the counts and the lock chip reflect the
                            // unlocked state before a group is selected.
                            rebuildChips();
                            // Takes the first group, in section order, whose name contains the
                            // word; if none is found selectedGroup stays null, meaning all.
                            String firstAdulto = null;
                            for (Channel c : sectionList) {
                                if (c.group != null && c.group.contains("Proibidão")) {
                                    firstAdulto = c.group; break;
                                }
                            }
                            selectedGroup = firstAdulto;
                            applyFilter();
                            highlightChips();
                            list.smoothScrollToPosition(0);
                        } else {
                            Toast.makeText(MainActivity.this, "Senha incorreta!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
        });
        return tv;
    }

    /** Ordem das pastas: Canais Brasil, Canais Gringos, VOD, Séries, Proibidão, depois as demais. */
    private int folderRank(String group) {
        // Lower ranks sort first; a null group sorts after every named one (9 > 5).
        if (group == null) return 9;
        group = group.toLowerCase();
        // The checks run in order on the lower-cased name, so a name matching several lists takes
        // the earliest rank: "Filmes Séries" contains "filmes" and ranks 0, not 3, and "VOD
        // Esportes" also ranks 0.
        if (group.startsWith("canais |") || group.startsWith("ao vivo |")
                || group.contains("brasil") || group.contains("brazil") || group.contains("aberto")
                || group.contains("globo") || group.contains("sbt") || group.contains("record")
                || group.contains("band") || group.contains("esportes") || group.contains("premiere")
                || group.contains("sportv") || group.contains("espn") || group.contains("filmes")
                || group.contains("notícias") || group.contains("noticias") || group.contains("música")
                || group.contains("musica") || group.contains("documentário") || group.contains("documentario")
                || group.contains("esporte"))
            return 0;
        if (group.contains("gringos") || group.contains("internacional") || group.contains("pluto tv"))
            return 1;
        if (group.contains("vod")) return 2;
        if (group.contains("séries") || group.contains("series") || group.contains("dorama")
                || group.contains("novela")) return 3;
        // "18+" alone is enough, e.g. "Adultos 18+" ranks 4.
        if (group.contains("proibidão") || group.contains("proibidao") || group.contains("18+"))
            return 4;
        return 5;
    }

    /**
     * group null stands for the all chip; its "__ALL__" tag is what highlightChips matches when
     * selectedGroup is null.
     */
    private View makeChip(String label, int count, String group) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_chip, chips, false);
        tv.setText(label + "  (" + count + ")");
        // A tap only changes the genre and refilters; the chip row is not rebuilt, only
        // re-highlighted.
        tv.setOnClickListener(v -> {
            selectedGroup = group;
            applyFilter();
            highlightChips();
        });
        tv.setTag(group == null ? "__ALL__" : group);
        boolean sel = (group == null && selectedGroup == null)
                || (group != null && group.equals(selectedGroup));
        tv.setSelected(sel);
        return tv;
    }

    /**
     * Refreshes selection in place instead of rebuilding, by matching each genre chip's tag to
     * selectedGroup and each section chip's tag to "sec"+currentSection.
     */
    private void highlightChips() {
        for (int i = 0; i < chips.getChildCount(); i++) {
            View child = chips.getChildAt(i);
            // The lock chip has no tag, so g is null there and it is never marked selected.
            String g = (String) child.getTag();
            boolean sel = (selectedGroup == null && "__ALL__".equals(g))
                    || (selectedGroup != null && selectedGroup.equals(g));
            child.setSelected(sel);
        }
        for (int i = 0; i < sectionChips.getChildCount(); i++) {
            View child = sectionChips.getChildAt(i);
            String tag = (String) child.getTag();
            child.setSelected(("sec" + currentSection).equals(tag));
        }
    }

    /**
     * Reads sectionList, so rebuildChips must already have run for the current section.
     */
    private void applyFilter() {
        highlightChips();
        visible.clear();
        // Query, names and groups all pass through normalize, so typing "noticias" finds
        // "Notícias".
        String q = normalize(query);
        boolean favOnly = "★ Favoritos".equals(selectedGroup);
        // Favorites are read from Prefs only when that filter is active.
        Set<String> favs = favOnly ? Prefs.favorites(this) : null;
        for (Channel c : sectionList) {
            // "Proibidão" só aparece se desbloqueado com a senha
            if (Parental.pastaProibidaoBloqueada(c.group)) continue;
            if (favOnly) {
                // Favorites are matched by stream URL within the section, whatever the channel's
                // group.
                if (!favs.contains(c.url)) continue;
            } else if (selectedGroup != null && !selectedGroup.equals(c.group)) continue;
            if (!q.isEmpty()) {
                // A hit in either the channel name or its group name keeps the channel.
                if (!normalize(c.name).contains(q) && !normalize(c.group).contains(q)) continue;
            }
            visible.add(c);
        }
        // Ordenação obrigatória: Canais Brasil → Gringos → VOD → Séries → Proibidão
        visible.sort((a, b) -> Integer.compare(folderRank(a.group), folderRank(b.group)));
        // The sort above compares rank only and List.sort is stable, so channels of equal rank
        // keep their playlist order.
        adapter.submit(visible);
        // The message stays hidden while loading so it does not flash during the first load.
        empty.setVisibility(visible.isEmpty() && !loading ? View.VISIBLE : View.GONE);
        if (visible.isEmpty() && !loading) empty.setText(R.string.no_results);
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M}+
        // removes: "Notícias" becomes "noticias"; a null name or group becomes "" and never
        // matches a non-empty query.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "").toLowerCase();
    }

    // ---- Interações ----

    @Override public void onChannelClick(Channel ch, int position) {
        // Abre o canal passando pelo controle parental
        Parental.gate(this, ch, () -> new ArrayList<>(visible), position, selectedLabel());
    }

    /**
     * Label handed to the player: the favorites label, the group name, or the section name when
     * all is selected.
     */
    private String selectedLabel() {
        if ("★ Favoritos".equals(selectedGroup)) return "★ Favoritos";
        if (selectedGroup != null) return selectedGroup;
        return sectionLabel();
    }

    private String sectionLabel() {
        // Any section other than VOD or radio falls back to the TV label.
        switch (currentSection) {
            case Channel.SECTION_VOD: return getString(R.string.section_vod);
            case Channel.SECTION_RADIO: return getString(R.string.section_radio);
            default: return getString(R.string.section_tv);
        }
    }

    @Override public void onChannelLongClick(Channel ch, int position) {
        // The toggle returns the new state; chips are rebuilt so the favorites chip appears,
        // disappears or recounts, then the list refilters in case favorites is the active view.
        boolean fav = Prefs.toggleFavorite(this, ch.url);
        Toast.makeText(this, fav ? R.string.added_favorites : R.string.removed_favorites,
                Toast.LENGTH_SHORT).show();
        rebuildChips();
        applyFilter();
    }

    /** Voltar confirma antes de fechar o app. */
    @Override public void onBackPressed() {
        // The default back handling runs only from the Yes button, so No or dismissing the dialog
        // keeps the screen open.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.yes, (d, w) -> super.onBackPressed())
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
