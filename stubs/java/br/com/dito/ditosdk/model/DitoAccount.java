// Stand-in for the Dito SDK's br.com.dito.ditosdk.model.DitoAccount: a linked social account.
package br.com.dito.ditosdk.model;

import br.com.dito.ditosdk.constant.Constants;

public class DitoAccount {
    private final String id;
    private final String accessToken;
    private final Constants.AccountsType type;

    public DitoAccount(String id, String accessToken, Constants.AccountsType type) {
        this.id = id;
        this.accessToken = accessToken;
        this.type = type;
    }

    @Override
    public String toString() {
        return "DitoAccount{id=" + id + ", accessToken=" + accessToken + ", type=" + type + "}";
    }
}
