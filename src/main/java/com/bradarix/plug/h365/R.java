package com.bradarix.plug.h365;

public final class R {
    private R() {
    }
}
