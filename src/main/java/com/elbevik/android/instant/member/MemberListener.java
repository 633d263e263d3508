/*
 * Receives the session-ready signal and error codes that MemberSession's login handling reports.
 */
package com.elbevik.android.instant.member;

public interface MemberListener
{
  void onSessionReady();

  void onRequestError(int code);

  void onLoginError(int code);
}
