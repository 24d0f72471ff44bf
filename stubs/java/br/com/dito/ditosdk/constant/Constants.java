// Stand-in for the Dito SDK's br.com.dito.ditosdk.constant.Constants: the account types.
package br.com.dito.ditosdk.constant;

public class Constants {

    public enum AccountsType {
        FACEBOOK
    }
}
