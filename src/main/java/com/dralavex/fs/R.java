package com.dralavex.fs;

public final class R {
    private R() {}
}
