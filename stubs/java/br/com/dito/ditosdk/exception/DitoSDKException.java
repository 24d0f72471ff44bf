// Stand-in for the Dito SDK's br.com.dito.ditosdk.exception.DitoSDKException.
package br.com.dito.ditosdk.exception;

public class DitoSDKException extends Exception {
}
