/*
 * Holds one catalogue item with its display data, dates and rating, and CanalAdapter binds it to a
 * row or card. The constructors differ in which optional data they take: a long added is treated
 * as epoch seconds and also stored in milliseconds as dataAdicao, while the seven-argument form
 * takes milliseconds and derives added by dividing by 1000. The containerExtension and badgeLabel
 * setters turn null into an empty string, and the episode count is clamped at zero.
 */
package com.zalnolia.iptv;

public class Canal {

    /**
     * CanalAdapter compares this with "live" to choose the list layout; any other value gets the
     * grid card.
     */
    private String tipo;
    private String nome;
    private String logo;
    private String streamId;
    private long dataAdicao = 0;
    private long dataModificacao = 0;
    private double rating = 0;

    // "added" em epoch seconds.
    private long added = 0;

    private String categoriaIdCache = "";
    private String containerExtension = "";
    // Badge curta exibida sobre o poster sem alterar nome/título real.
    private String badgeLabel = "";
    // Quantidade de episódios (nunca negativa).
    private int quantidadeEpisodios = 0;

    /**
     * Leaves both dates, the rating and added at zero and containerExtension empty.
     */
    public Canal(String tipo, String nome, String logo, String streamId) {
        this.tipo = tipo;
        this.nome = nome;
        this.logo = logo;
        this.streamId = streamId;
    }

    public Canal(String tipo, String nome, String logo, String streamId, String containerExtension) {
        this.tipo = tipo;
        this.nome = nome;
        this.logo = logo;
        this.streamId = streamId;
        // Null becomes an empty string here, as in setContainerExtension.
        this.containerExtension = containerExtension == null ? "" : containerExtension;
    }

    // "added" vem em epoch seconds. Guardamos em added e também em dataAdicao (ms).
    public Canal(String tipo, String nome, String logo, String streamId, long added) {
        this.tipo = tipo;
        this.nome = nome;
        this.logo = logo;
        this.streamId = streamId;
        this.added = added;
        // Seconds to milliseconds in long arithmetic, e.g. added 1700000000 gives dataAdicao
        // 1700000000000.
        this.dataAdicao = added * 1000L;
    }

    // Igual ao anterior, com a extensão do container.
    public Canal(String tipo, String nome, String logo, String streamId, long added, String containerExtension) {
        this.tipo = tipo;
        this.nome = nome;
        this.logo = logo;
        this.streamId = streamId;
        this.added = added;
        this.dataAdicao = added * 1000L;
        this.containerExtension = containerExtension == null ? "" : containerExtension;
    }

    // Aqui assumimos datas em ms.
    public Canal(String tipo, String nome, String logo, String streamId, long dataAdicao, long dataModificacao, double rating) {
        this.tipo = tipo;
        this.nome = nome;
        this.logo = logo;
        this.streamId = streamId;
        // Integer division below drops the sub-second part, e.g. 1700000000999 ms gives added
        // 1700000000.
        this.dataAdicao = dataAdicao;
        this.dataModificacao = dataModificacao;
        this.rating = rating;

        // Deriva "added" em epoch seconds.
        this.added = dataAdicao / 1000L;
    }

    public String getTipo() {
        return tipo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getStreamId() {
        return streamId;
    }

    public long getDataAdicao() {
        return dataAdicao;
    }

    /**
     * Does not touch added, so after this call the two fields can disagree; setAdded likewise
     * leaves dataAdicao as it is.
     */
    public void setDataAdicao(long dataAdicao) {
        this.dataAdicao = dataAdicao;
    }

    public long getDataModificacao() {
        return dataModificacao;
    }

    public void setDataModificacao(long dataModificacao) {
        this.dataModificacao = dataModificacao;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public long getAdded() {
        return added;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public String getCategoriaIdCache() {
        return categoriaIdCache;
    }

    public void setCategoriaIdCache(String categoriaIdCache) {
        this.categoriaIdCache = categoriaIdCache;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public void setContainerExtension(String containerExtension) {
        // Null is stored as an empty string.
        this.containerExtension = containerExtension == null ? "" : containerExtension;
    }

    public String getBadgeLabel() {
        return badgeLabel;
    }

    public void setBadgeLabel(String badgeLabel) {
        // Null is stored as an empty string; CanalAdapter hides the badge for blank text.
        this.badgeLabel = badgeLabel == null ? "" : badgeLabel;
    }

    public int getQuantidadeEpisodios() {
        return quantidadeEpisodios;
    }

    public void setQuantidadeEpisodios(int quantidadeEpisodios) {
        // Negative counts are stored as 0, e.g. -3 becomes 0.
        this.quantidadeEpisodios = Math.max(0, quantidadeEpisodios);
    }
}
