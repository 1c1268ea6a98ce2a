package com.kakao.network;

/** Stand-in for the Kakao share SDK's error result (an AAR). */
public class ErrorResult {
    public final String message;

    public ErrorResult(String message) {
        this.message = message;
    }
}
