package tech.lorromex.iptv.avplayer;

public final class R {
    private R() {}
}
