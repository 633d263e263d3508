package com.elbevik.android.instant.member;

/**
 * Session events. The int parameters are ApiResponse state codes.
 */
public abstract interface MemberListener
{
  public abstract void onSessionReady();

  public abstract void onRequestError(int paramInt);

  public abstract void onLoginError(int paramInt);
}
