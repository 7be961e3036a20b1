package com.norritro.trustone;

/**
 * The app's Application: keeps the running instance so that tasks without an activity reach the
 * app's resources and preferences.
 */
public class Application extends android.app.Application {
  private static Application instance;

  public static Application getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }
}
