package go.norvetro.gojni;

public final class R {
    private R() {}
}
