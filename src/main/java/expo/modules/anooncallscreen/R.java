package expo.modules.anooncallscreen;

public final class R {
  private R() {}
}
