package com.dralavex.billing;

public final class R {
    private R() {}
}
