package com.mivorio.dev516441.app912874;

/** Where the screens' player takes its audio from; the stations only stream. */
public enum PlayerType {
    STREAM
}
