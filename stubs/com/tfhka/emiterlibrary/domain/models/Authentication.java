/* Stand-in for the electronic-invoicing SDK's user/password credentials, sent as Gson JSON. */
package com.tfhka.emiterlibrary.domain.models;

public class Authentication {
    private final String user;
    private final String password;
    private final String ruc;
    private final String typeRuc;

    public Authentication(String user, String password, String ruc, String typeRuc) {
        this.user = user;
        this.password = password;
        this.ruc = ruc;
        this.typeRuc = typeRuc;
    }
}
