/*
 * Immutable value pairing a category id with the display name the category list shows.
 */
package com.zalnolia.iptv;

public class Categoria {

    private final String id;
    private final String nome;

    public Categoria(String id, String nome) {
        this.id = id;
        this.nome = nome;
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }
}
