/*
 * Holds one episode's title, stream id, synopsis, icon and container extension for display and
 * playback lookups; the extension is never stored as null, and the synopsis getter replaces a
 * blank value with a fixed Portuguese text.
 */
package com.zalnolia.iptv;

public class Episodio {
    private String titulo;
    private String streamId;
    private String sinopse;
    private String icone;
    private String containerExtension;
    

    public Episodio(String titulo, String streamId, String sinopse, String icone) {
        // This constructor passes an empty extension on to the full constructor.
        this(titulo, streamId, sinopse, icone, "");
    }
    
    public Episodio(String titulo, String streamId, String sinopse, String icone, String containerExtension) {
        this.titulo = titulo;
        this.streamId = streamId;
        this.sinopse = sinopse;
        this.icone = icone;
        this.containerExtension = containerExtension == null ? "" : containerExtension;
    }
    

    public String getTitulo() { return titulo; }
    public String getStreamId() { return streamId; }
    /**
     * Both null and empty synopses give the placeholder text, so callers always get something to
     * display, while the stored field is left unchanged.
     */
    public String getSinopse() { return (sinopse != null && !sinopse.isEmpty()) ? sinopse : "Sem sinopse dispon\u00edvel"; }
    public String getIcone() { return icone; }
    public String getContainerExtension() { return containerExtension; }
    

    public void setTitulo(String titulo) { this.titulo = titulo; }
    public void setStreamId(String streamId) { this.streamId = streamId; }
    public void setSinopse(String sinopse) { this.sinopse = sinopse; }
    public void setIcone(String icone) { this.icone = icone; }
    public void setContainerExtension(String containerExtension) { 
        this.containerExtension = containerExtension == null ? "" : containerExtension; 
    }
}
